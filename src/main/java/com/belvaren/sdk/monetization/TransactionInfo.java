/*
 * Mutable snapshot of one stored transaction, which Monetization's getTransactions builds from
 * TransactionRecordInfo.getTransactionInfo. It carries flags for whether money was charged and
 * whether the application server, the monetization server and the Android app were informed. It
 * also holds the method, meta info, id, date and product name. The setters only change this
 * object; Monetization.confirmTransaction updates the stored flags instead.
 */
package com.belvaren.sdk.monetization;

import java.util.Date;

public class TransactionInfo {
	/**
	 * All booleans start false, and the object fields stay null until a setter runs.
	 */
	private boolean moneyCharged;
	private boolean applicationServerInformed;
	private boolean monetizationServerInformed;
	private PaymentMethod paymentMethod;
	private String metaInfo;
	private String transactionId;
	private Date transactionDate;
	/**
	 * The stored counterparts of these two flags are the ones confirmTransaction sets to true,
	 * both at once.
	 */
	private boolean androidApplicationInformedAboutMoneyCharged;
	private boolean androidApplicationInformedAboutConfirmation;
	private String productName;
	
	public boolean isApplicationServerInformed() {
		return applicationServerInformed;
	}
	public void setApplicationServerInformed(boolean applicationServerInformed) {
		this.applicationServerInformed = applicationServerInformed;
	}
	public boolean isMonetizationServerInformed() {
		return monetizationServerInformed;
	}
	public void setMonetizationServerInformed(boolean monetizationServerInformed) {
		this.monetizationServerInformed = monetizationServerInformed;
	}
	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public String getMetaInfo() {
		return metaInfo;
	}
	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public Date getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}
	public boolean isMoneyCharged() {
		return moneyCharged;
	}
	public void setMoneyCharged(boolean moneyCharged) {
		this.moneyCharged = moneyCharged;
	}
	public boolean isAndroidApplicationInformedAboutMoneyCharged() {
		return androidApplicationInformedAboutMoneyCharged;
	}
	public void setAndroidApplicationInformedAboutMoneyCharged(
			boolean androidApplicationInformedAboutMoneyCharged) {
		this.androidApplicationInformedAboutMoneyCharged = androidApplicationInformedAboutMoneyCharged;
	}
	public boolean isAndroidApplicationInformedAboutConfirmation() {
		return androidApplicationInformedAboutConfirmation;
	}
	public void setAndroidApplicationInformedAboutConfirmation(
			boolean androidApplicationInformedAboutConfirmation) {
		this.androidApplicationInformedAboutConfirmation = androidApplicationInformedAboutConfirmation;
	}
	/**
	* This is productName stored with the transaction
	*/
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
}
