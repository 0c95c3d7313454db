/*
 * Lists the share and invitation messages, each with a lookup code, Russian and English text and
 * links for Facebook, VK and iTunes. findByEventCode maps an incoming code string back to its
 * constant.
 */
package constants;

public enum MessageCollection {
	
	USING_APP_AND_HAPPY ("happyUsing", 
			"Я пользуюсь Dealmate для iPhone и получаю кучу скидок на ВСЁ! Присоединяйтесь.", 
			"I use Dealmate on my iPhone and get a bunch of discounts on everything! Join now.",
			"https://www.facebook.com/apps/application.php?id=YOUR_FACEBOOK_APP_ID", 
			"http://app.example", "http://apple.com"),
	
	INVITATION_MESSAGE ("inviteFriend", 
			"Привет! Присоединяйся к Dealmate и получай скидки вместе со мной.", 
			"Hi! Join Dealmate and get discounts with me.", 
			"https://www.facebook.com/apps/application.php?id=YOUR_FACEBOOK_APP_ID", 
			"http://app.example", "http://apple.com");
	

	/**
	 * Key matched by findByEventCode; if two constants shared a code, the one checked first would
	 * always win.
	 */
	private String eventCode;
	private String message_ru;
	private String message_en;
	private String fbUrl;
	private String vkUrl;
	private String iTunesUrl;
	
	public String getEventCode() {
		return eventCode;
	}

	public String getMessage_ru() {
		return message_ru;
	}

	public String getMessage_en() {
		return message_en;
	}

	public String getFbUrl() {
		return fbUrl;
	}

	public String getVkUrl() {
		return vkUrl;
	}

	public String getiTunesUrl() {
		return iTunesUrl;
	}
	
	MessageCollection(String eventCode, String message_ru, String message_en, String fbUrl, String vkUrl, String iTunesUrl) {
		this.eventCode = eventCode;
		this.message_ru = message_ru;
		this.message_en = message_en;
		this.fbUrl = fbUrl;
		this.vkUrl = vkUrl;
		this.iTunesUrl = iTunesUrl;
	}
	
	/**
	 * Compares against each code in declaration order with case-sensitive equals, so
	 * "inviteFriend" returns INVITATION_MESSAGE; an unknown code throws IllegalArgumentException
	 * and a null code throws NullPointerException because equals is called on it.
	 */
	public static MessageCollection findByEventCode(String eventCode) {
		if (eventCode.equals(USING_APP_AND_HAPPY.getEventCode())) {
			return USING_APP_AND_HAPPY;
		}
		if (eventCode.equals(INVITATION_MESSAGE.getEventCode())) {
			return INVITATION_MESSAGE;
		}
		throw new IllegalArgumentException("Wrong eventCode");
	}

}
