/*
 * Stand-in for the pen's runtime (not part of the penlet): the meta information a sync KVS keeps for a key.
 */
package com.belravan.storage;

import com.belravan.datatype.ValueMetaData;

public class MetaInfo {

    private ValueMetaData valueMeta;

    public MetaInfo(ValueMetaData valueMeta) {
        this.valueMeta = valueMeta;
    }

    public ValueMetaData getValueMeta() {
        return valueMeta;
    }
}
