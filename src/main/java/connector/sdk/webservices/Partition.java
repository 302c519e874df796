package connector.sdk.webservices;

/**
 * A named part of a larger operation.
 */
public class Partition {

    private final String name;

    public Partition(final String name) {
        // Stored as given; null is allowed.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
