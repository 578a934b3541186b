package com.belvaren.sdk.monetization;

/**
 * Constants of payment states 
 */
public enum PaymentState {
	//the state is not valid (shouldn't be used)
	UNDEFINED, 
	
	//User's money are charged. But application receive confirmation later or it unable to receive confirmation
	MONEY_CHARGED, 
	
	//User's money are charged and confirmation message is received by the app
	PURCHASE_CONFIRMED, 
	
	//maybe user's money are removed. But application unable to receive confirmation
	UNABLE_TO_RECEIVE_CONFIRM, 
	
	//maybe money are removed. But the purchase are cancelled for some reasons.
	CANCELLED, 
	
	//money not charged from the user's account but the application is informed about the state
	REFUNDED, 

    //the payment operation has failed
    FAILED;
}
