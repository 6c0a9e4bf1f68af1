/*
 * Holds a metadata set as a tree of nested sets and single values. Both child lists are created on
 * first add and are null while empty. initialize and clear recurse into all children, and clear
 * also drops the lists.
 */
package com.interactivemesh.jfx.importer.x3d;

import java.util.ArrayList;

final class MetaDataSet extends AbstractMetaData {

    //--INSTANCE--------------------------------------------------------------

    private ArrayList<MetaDataSet> sets = null;
    private ArrayList<MetaDataValue> ones = null;

    MetaDataSet(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void initialize() {
        if (sets != null) {
            for (MetaDataSet set : sets) {
                set.initialize();
            }
        }
        if (ones != null) {
            for (MetaDataValue one : ones) {
                one.initialize();
            }
        }
    }

    @Override
    void clear() {
        if (sets != null) {
            for (MetaDataSet set : sets) {
                set.clear();
            }
            // Setting the lists to null after clearing the children makes later clear calls cheap
            // and lets the old lists be freed.
            sets = null;
        }
        if (ones != null) {
            for (MetaDataValue one : ones) {
                one.clear();
            }
            ones = null;
        }
        super.clear();
    }

    void add(AbstractMetaData meta) {
        // Any metadata that is not a set is cast to MetaDataValue, so a different subtype would
        // throw ClassCastException.
        if (meta instanceof MetaDataSet) {
            addSet((MetaDataSet) meta);
        } else {
            addOne((MetaDataValue) meta);
        }
    }

    void addSet(MetaDataSet set) {
        // Null children are ignored, so the lists never hold null.
        if (set != null) {
            if (sets == null) {
                sets = new ArrayList<>();
            }
            sets.add(set);
        }
    }

    void addOne(MetaDataValue one) {
        if (one != null) {
            if (ones == null) {
                ones = new ArrayList<>();
            }
            ones.add(one);
        }
    }
}
