/*
 * Pairs a storage row id with the TransactionInfo read from that row; cursorToRecord in
 * TransactionStorageDbAdapter fills the preallocated info object in place rather than replacing
 * it.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import com.belvaren.sdk.monetization.TransactionInfo;

/**
 * Structure for DB transaction storage
 *
 */
public class TransactionRecordInfo {
		private Integer recordId;
		private TransactionInfo transactionInfo = new TransactionInfo();

		public Integer getId() {
			return this.recordId;
		}

		public void setId(Integer value) {
			this.recordId = value;
		}

		public TransactionInfo getTransactionInfo() {
			return transactionInfo;
		}

		public void setTransactionInfo(TransactionInfo transactionInfo) {
			this.transactionInfo = transactionInfo;
		}
}
