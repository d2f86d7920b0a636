// Stand-in for the platform: the data of a view, with its entries and current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void createNewData();

    void updateCache();

    boolean isDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
