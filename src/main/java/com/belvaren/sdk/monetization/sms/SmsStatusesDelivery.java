package com.belvaren.sdk.monetization.sms;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Хранилище со статусами sms, отправленных в сеть, для их дальнейшего
 * отслеживания
 */
public class SmsStatusesDelivery {

	/**
	 * Хранилище статусов для отслеживаемых чеков
	 */
	private HashMap<String, DeliveryStatus> statuses = new HashMap<String, SmsStatusesDelivery.DeliveryStatus>();

	/**
	 * Number of seconds after creation at which a record's wait deadline falls; 120 gives a
	 * deadline two minutes after add().
	 */
	private static int deliveryWaitSeconds = 120;

	/**
	 * Удалить статус заданного чека из хранилища
	 */
	public synchronized void remove(String transactionId) {
		// Removing an unknown id does nothing, so removal is safe to repeat after a transaction
		// has been closed out.
		statuses.remove(transactionId);
	}

	/**
	 * Добавить в хранилище статус транзакции с заданным guid
	 * 
	 * @param transactionId
	 *            guid отслеживаемой транзакции
	 * @param metaInfo
	 *            meta information, связанная дополнительная информация по
	 *            транзакции
	 */
	public synchronized void add(String transactionId, String metaInfo) {
		// A second add() with the same id replaces the old record, resetting all four flags to
		// false and restarting the wait deadline.
		DeliveryStatus status = new DeliveryStatus();
		status.setMetaInfo(metaInfo);
		// setTimeCreate also derives the wait deadline, so creation time must be set through it
		// and never left null; doOneStep reads the deadline without a null check.
		status.setTimeCreate(new Date());
		statuses.put(transactionId, status);
	}

	/**
	 * Существует ли в хранилище транзакция с заданным guid
	 * 
	 * @param guid
	 *            guid транзакции
	 * @return существует ли запись о транзакции с заданным guid
	 */
	public synchronized boolean isGuidExist(String guid) {
		if (guid == null) {
			return false;
		}
		// A null guid is answered before the lookup, so callers may pass one and get false back.
		return statuses.containsKey(guid);
	}

	/**
	 * Установить статус доставки
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @param delivered
	 *            доставлено ли смс
	 */
	public synchronized void setDeliveryStatus(String transactionId,
			boolean delivered) {
		// Updates for ids that are not tracked are dropped silently; the put below stores the same
		// object again and changes nothing else.
		DeliveryStatus status = statuses.get(transactionId);
		if (status != null) {
			status.setDelivered(delivered);
			statuses.put(transactionId, status);
		}
	}

	/**
	 * Set up sms not delivered flag for sent sms
	 * 
	 * @param transactionId
	 *            sent sms transaction id
	 * @param undelivered
	 *            Undelivered status
	 */
	public synchronized void setUndeliveryStatus(String transactionId,
			boolean undelivered) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status != null) {
			status.setUndelivered(undelivered);
			statuses.put(transactionId, status);
		}
	}

	/**
	 * Установить статус доставки СМС сообщения
	 * 
	 * @param guid
	 *            идентификатор смс сообщения
	 * @param isSmsReceived
	 *            доставлено ли
	 */
	public synchronized void setSmsReceivedStatus(String guid,
			boolean isSmsReceived) {
		DeliveryStatus status = statuses.get(guid);
		if (status != null) {
			status.setSmsReceived(isSmsReceived);
			statuses.put(guid, status);
		}
	}

	/**
	 * Установить идентификатор записи в журнале транзакций для транзакции
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @param recordId
	 *            идентификатор записи в журнале транзакций
	 */
	public synchronized void setTransactionStorageRecordId(
			String transactionId, long recordId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status != null) {
			// Unlike the other setters this one skips the put, which is fine because the record is
			// changed in place.
			status.setTransactionStorageRecordId(recordId);
		}
	}

	/**
	 * Получить идентификатор записи в локальном журнале транзакций
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @return идентификатор записи в журнале, {@code null} если записи нет
	 */
	public synchronized Long getTransactionStorageRecordId(String transactionId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status == null) {
			return null;
		}
		// Still null when the record exists but no journal id was ever set.
		return status.getTransactionStorageRecordId();
	}

	/**
	 * Установить статус подтверждения на стороне сервера
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @param serverConfirmed
	 *            подтвержден ли
	 */
	public synchronized void setServerConfirmStatus(String transactionId,
			boolean serverConfirmed) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status != null) {
			status.setServerConfirmed(serverConfirmed);
			statuses.put(transactionId, status);
		}

	}

	/**
	 * Получить статус доставки заданной транзакции
	 * 
	 * @param guid
	 *            идентификатор транзакции
	 * @return состояние: доставлено либо нет
	 */
	public synchronized boolean getDeliveryStatus(String guid) {
		// An unknown guid reads as not delivered; every boolean getter here treats a missing
		// record as false, the same as a fresh one.
		DeliveryStatus status = statuses.get(guid);
		if (status == null) {
			return false;
		}
		return status.getDelivered();
	}

	/**
	 * Получить статус недоставки
	 * 
	 * @param guid
	 *            отправленной транзакции
	 * @return состояние: не доставлено либо нет
	 */
	public synchronized boolean getUndeliveryStatus(String guid) {
		DeliveryStatus status = statuses.get(guid);
		if (status == null) {
			return false;
		}
		return status.getUndelivered();
	}

	/**
	 * Получить состояние доставки заданного смс
	 * 
	 * @param transactionId
	 *            идентификатор смс-сообщения
	 * @return доставлено либо нет
	 */
	public synchronized boolean getSmsReceivedStatus(String transactionId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status == null) {
			return false;
		}
		return status.getSmsReceived();
	}

	/**
	 * Получить состояние подтверждения транзакции на стороне сервера
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @return {@code true} -подтверждено, {@code false} - нет подтверждения
	 */
	public synchronized boolean getServerConfirmStatus(String transactionId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status == null) {
			return false;
		}
		return status.getServerConfirmed();
	}

	/**
	 * Получить meta information, установленную при отправке в sms
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @return дополнительная информация по транзакции
	 */
	public synchronized String getMetaInfo(String transactionId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status == null) {
			return null;
		}
		return status.getMetaInfo();
	}

	/**
	 * Получить время создания заданной транзакции внутри данного хранилища
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @return время создания транзакции
	 */
	public synchronized Date getTimeCreate(String transactionId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status == null) {
			return null;
		}
		return status.getTimeCreate();
	}

	/**
	 * Получить время, в течение которого будет дожидаться присвоения
	 * результирующего статуса заданной транзакции
	 * 
	 * @param transactionId
	 *            идентификатор транзакции
	 * @return дата ожидания результатов транзакции
	 */
	public synchronized Date getTimeWaitDelivery(String transactionId) {
		DeliveryStatus status = statuses.get(transactionId);
		if (status == null) {
			return null;
		}
		return status.getTimeWaitDelivery();
	}

	/**
	 * Получить множество всех guid транзакций, находящихся в данный момент в
	 * этом хранилище
	 * 
	 * @return множество идентификаторов транзакций
	 */
	public synchronized Set<String> getAllGuids() {
		// Returns the live key view of the map, not a copy: it reflects later add/remove calls,
		// and iterating it outside this object's lock can collide with those calls from another
		// thread.
		return statuses.keySet();
	}

	/**
	 * Класс для хранения различных статусов, связанных с каждой отправленной
	 * транзакцией по sms
	 */
	private final class DeliveryStatus {
		/** Статус недоставленности */
		private boolean undelivered = false;
		/** Статус доставлено */
		private boolean delivered = false;
		/** Статус успешности приема смс-сообщения метода-приемника */
		private boolean smsReceived = false;
		/** Статус подтверждения транзакции с сервера */
		private boolean serverConfirmed = false;
		/** Время создания записи */
		private Date timeCreate;
		/** Время ожидания ответа */
		private Date timeWaitDelivery;
		/** Дополнительная информация по транзакции */
		private String metaInfo;
		/** Идентификатор записи в журнале транзакций, хранящийся в локальной БД */
		private Long transactionStorageRecordId;

		public final boolean getUndelivered() {
			return undelivered;
		}

		public final void setUndelivered(boolean value) {
			this.undelivered = value;
		}

		public final boolean getDelivered() {
			return delivered;
		}

		public final void setDelivered(boolean value) {
			this.delivered = value;
		}

		public final boolean getSmsReceived() {
			return smsReceived;
		}

		public final void setSmsReceived(boolean value) {
			this.smsReceived = value;
		}

		public final boolean getServerConfirmed() {
			return serverConfirmed;
		}

		public final void setServerConfirmed(boolean value) {
			this.serverConfirmed = value;
		}

		public final Date getTimeCreate() {
			return timeCreate;
		}

		public final void setTimeCreate(Date value) {
			if (value != null) {
				// Example: created at 1,000,000 ms gives a deadline at 1,120,000 ms. The product
				// is computed in int, so it stays exact only while deliveryWaitSeconds is below
				// about 2,147,483 seconds.
				long ms = value.getTime() + deliveryWaitSeconds * 1000;
				this.timeWaitDelivery = new Date(ms);
			}
			this.timeCreate = value;
		}

		public final String getMetaInfo() {
			return metaInfo;
		}

		public final void setMetaInfo(String metaInfo) {
			this.metaInfo = metaInfo;
		}

		public final Date getTimeWaitDelivery() {
			return timeWaitDelivery;
		}

		public final Long getTransactionStorageRecordId() {
			return transactionStorageRecordId;
		}

		public final void setTransactionStorageRecordId(Long value) {
			this.transactionStorageRecordId = value;
		}
	}

}
