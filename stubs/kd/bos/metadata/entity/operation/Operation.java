// Stand-in for the platform: an operation of an entity: its key and caption.
package kd.bos.metadata.entity.operation;

public class Operation {
    private final String key;
    private final String name;

    public Operation(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
