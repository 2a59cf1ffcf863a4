package it.ixnolix.geometrycut.campaignmanagement;

public class EmptyCampaignListException extends Exception {

	/**
	 * Exception to be thrown when a Campaign List is empty
	 */
	private static final long serialVersionUID = -6505626795516114585L;

	public EmptyCampaignListException() {
	}

	/**
	 * @param detailMessage
	 */
	public EmptyCampaignListException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * @param throwable
	 */
	public EmptyCampaignListException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * @param detailMessage
	 * @param throwable
	 */
	public EmptyCampaignListException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	

}
