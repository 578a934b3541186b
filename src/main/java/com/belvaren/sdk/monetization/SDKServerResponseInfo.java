/*
 * Serializable holder with public fields for one purchase result: method, state, product, local
 * transaction record id, order id, payload, purchase time, signed data and signature.
 */
package com.belvaren.sdk.monetization;

import java.io.Serializable;

public class SDKServerResponseInfo implements Serializable {
        public PaymentMethod paymentMethod;
        public PaymentState paymentState;
        public String productId;
        public String productName;
        public Long transactionStorageRecordId;

        public String orderId;
        public String developerPayload;
        public long purchaseTime;

        public String signedData;
        public String signature;
}
