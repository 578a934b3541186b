/*
 * Serializable holder with public fields for one purchase result, identified by transaction id and
 * meta info.
 */
package com.belvaren.sdk.monetization;

import java.io.Serializable;

public class SmsServerResponseInfo implements Serializable {
        public PaymentMethod paymentMethod;
        public PaymentState paymentState;
        public String metaInfo;
        public String productName;
        public String transactionId;
}
