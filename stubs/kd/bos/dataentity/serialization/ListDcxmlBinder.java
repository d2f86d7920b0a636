// Stand-in for the platform: the data entity types a serializer knows.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    private final List<IDataEntityType> dataEntityTypes;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }
}
