/*
 * Holds the fixed set of user-facing event notifications, each with English and Russian titles, a
 * one-placeholder description template and two picture URLs. Callers pick a constant, read its
 * title and pictures, and fill the description either with a numeric score or with a text value
 * such as a rank name.
 */
package constants;

public enum EventCollection {

	/**
	 * Each constant passes six values in constructor order: English title, English template,
	 * Russian title, Russian template, standard picture URL and double-resolution picture URL.
	 */
	WELCOME (
			"Welcome",
			"Your score is %s",
			"Добро пожаловать",
			"Ваша влиятельность %s",
			"https://cdn.example/events/Welcome-01.png",
			"https://cdn.example/events/Welcome_x2-01.png"
	),
	
	INCREASE_OWN_SCORE (
			"Your Influence score has increased",	
			"+ %s",
			"Ваша влиятельность увеличилась",
			"+ %s",
			"https://cdn.example/events/PointsUp-01.png",
			"https://cdn.example/events/PointsUp_x2-01.png"
	),
	
	DECREASE_OWN_SCORE (
			"Your Influence score has decreased",	
			"- %s",
			"Ваша влиятельность уменьшилась",
			"- %s",
			"https://cdn.example/events/PointsDown-01.png",
			"https://cdn.example/events/PointsDown_x2-01.png"
	),
	
	CONNECT_SOCIAL_NETWORK (
			"You have added a social network",	
			"+ %s",
			"Добавлена социальная сеть",
			"+ %s",
			"https://cdn.example/events/AddNetwork-01.png",
			"https://cdn.example/events/AddNetwork_x2-01.png"
	),

	DISCONNECT_SOCIAL_NETWORK (
			"You have disconnected a social network",	
			"- %s",
			"Социальная сеть была отключена",
			"- %s",
			"https://cdn.example/events/NetworkDisconnect-01.png",
			"https://cdn.example/events/NetworkDisconnect_x2-01.png"
	),

	/**
	 * This constant and NEW_RANK_MINUS share their titles and a bare %s template and differ only
	 * in their pictures, so the rank text is filled through the WithoutScores getters.
	 */
	NEW_RANK_PLUS (
			"You have achieved a new rank",	
			"%s",
			"Вы получили новое звание",
			"%s",
			"https://cdn.example/events/RankUp-01.png",
			"https://cdn.example/events/RankUp_x2-01.png"
	),
	
	NEW_RANK_MINUS (
			"You have achieved a new rank",	
			"%s",
			"Вы получили новое звание",
			"%s",
			"https://cdn.example/events/RankDown-01.png",
			"https://cdn.example/events/RankDown_x2-01.png"
	),
	
	FRIEND_HAS_JOINED (	
			"Your friend has joined",
			"%s",
			"Ваш друг присоединился к сети",
			"%s",
			"https://cdn.example/events/AddFriend-01.png",
			"https://cdn.example/events/AddFriend_x2-01.png"
	);
	
	private String title_en;
	/**
	 * Each template holds one %s placeholder; a template with more placeholders would make
	 * String.format throw MissingFormatArgumentException, since every getter passes a single
	 * argument.
	 */
	private String description_en;
	private String title_ru;
	private String description_ru;
	private String pictureUrl;
	private String pictureRetinaUrl;
	
	EventCollection(String title_en, String description_en, String title_ru, String description_ru, String pictureUrl, String pictureRetinaUrl) {
		this.title_en = title_en;
		this.description_en = description_en;
		this.title_ru = title_ru;
		this.description_ru = description_ru;
		this.pictureUrl = pictureUrl;
		this.pictureRetinaUrl = pictureRetinaUrl;
	}
	
	public String getTitle_en() {
		return title_en;
	}
	/**
	 * The score is autoboxed to Double and %s prints its toString, so 12.0 formatted into "+ %s"
	 * gives "+ 12.0"; the negative and non-negative branches build the string the same way.
	 */
	public String getDescription_en(double finalScore) {
		if(finalScore < 0) {
			return String.format(description_en, finalScore);
		}
		return String.format(description_en, finalScore);
	}
	
	/*
	 *  fills the description with a text value such as a rank instead of a score
	 */
	public String getDescriptionWithoutScores_en(String rank) {
		return String.format(description_en, rank);
	}
	
	public String getTitle_ru() {
		return title_ru;
	}
	
	public String getDescription_ru(double finalScore) {
		if(finalScore < 0) {
			return String.format(description_ru, finalScore);
		}
		return String.format(description_ru, finalScore);
	}
	
	public String getDescriptionWithoutScores_ru(String rank) {
		return String.format(description_ru, rank);
	}
	
	public String getPictureUrl() {
		return pictureUrl;
	}
	public String getPictureRetinaUrl() {
		return pictureRetinaUrl;
	}

}
