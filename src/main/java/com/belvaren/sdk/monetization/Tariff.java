/*
 * Mutable value object for one tariff, of the kind Monetization's nearest-tariff lookups return.
 * It holds a currency, amount, service number and prefix, plus an original currency and an amount
 * in that currency. The no-argument constructor leaves every field null.
 */
package com.belvaren.sdk.monetization;

public class Tariff {

    public Tariff() {
    }

    public Tariff(String currency, Integer amount, String serviceNumber, String prefix) {
		this.currency = currency;
		this.amount = amount;
		this.serviceNumber = serviceNumber;
		this.prefix = prefix;
	}

	/**
	 * The four main fields are package-private, so code in this package can set them directly as
	 * well as through the setters. The two original-currency fields are private.
	 */
	String currency;
    Integer amount;
    String serviceNumber;
	/** prefix before user-code */
    String prefix;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	private String originalCurrency;

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    private Integer amountInOriginalCurrency;

    public Integer getAmountInOriginalCurrency() {
        return amountInOriginalCurrency;
    }

    public void setAmountInOriginalCurrency(Integer amountInOriginalCurrency) {
        this.amountInOriginalCurrency = amountInOriginalCurrency;
    }
}
