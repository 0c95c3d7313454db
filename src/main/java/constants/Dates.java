package constants;

import org.joda.time.LocalDate;

public enum Dates {

    // The first day on which accounts can have been created
    BEGINNING_OF_TIME("2014-03-07");

    private final String value;

    Dates(String value) {
        this.value = value;
    }

    /**
     * Parsed on every call; the value must be an ISO yyyy-MM-dd date.
     */
    public LocalDate asDate() {
        return LocalDate.parse(value);
    }
}
