/*
 * Immutable value for one queued event, with a title and a description in both Russian and English
 * plus two picture URLs. Jackson reads it back through the annotated constructor, so the JSON
 * field names must match the annotations, underscores included.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One event of an account's event queue, in Russian and English.
 */
public class EventVO {

    @JsonProperty
    private final String title_ru;
    @JsonProperty
    private final String description_ru;
    @JsonProperty
    private final String title_en;
    @JsonProperty
    private final String description_en;
    @JsonProperty
    private final String pictureUrl;
    /**
     * Link to the picture for high-density screens, kept next to the standard pictureUrl.
     */
    @JsonProperty
    private final String pictureRetinaUrl;

    /**
     * Stores every argument as given, without checks, so any field may be null.
     */
    @JsonCreator
    public EventVO(@JsonProperty("title_ru") String title_ru,
                   @JsonProperty("description_ru") String description_ru,
                   @JsonProperty("title_en") String title_en,
                   @JsonProperty("description_en") String description_en,
                   @JsonProperty("pictureUrl") String pictureUrl,
                   @JsonProperty("pictureRetinaUrl") String pictureRetinaUrl) {
        this.title_ru = title_ru;
        this.description_ru = description_ru;
        this.title_en = title_en;
        this.description_en = description_en;
        this.pictureUrl = pictureUrl;
        this.pictureRetinaUrl = pictureRetinaUrl;
    }

    public String getTitle_ru() {
        return title_ru;
    }

    public String getDescription_ru() {
        return description_ru;
    }

    public String getTitle_en() {
        return title_en;
    }

    public String getDescription_en() {
        return description_en;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPictureRetinaUrl() {
        return pictureRetinaUrl;
    }
}
