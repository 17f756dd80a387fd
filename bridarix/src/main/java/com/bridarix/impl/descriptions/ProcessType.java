package com.bridarix.impl.descriptions;

import com.bridarix.xml.XmlException;

/**
 * The kinds of database process: transaction engine, storage manager and snapshot storage manager. Each has the
 * number the domain sends as the NodeType of a process.
 */
public enum ProcessType {

    TE(1), SM(2), SSM(3);

    private final int typeNum;

    ProcessType(int typeNum) {
        this.typeNum = typeNum;
    }

    /**
     * @param typeNum the NodeType number of a process
     * @throws XmlException for a number that is no process type
     */
    public static ProcessType fromTypeNum(int typeNum) throws XmlException {
        for (ProcessType type : values()) {
            if (type.typeNum == typeNum) {
                return type;
            }
        }
        throw new XmlException("Unknown process type number: " + typeNum);
    }

    /**
     * @return true for the process types that keep an archive (SM and SSM)
     */
    public boolean isArchive() {
        return this == SM || this == SSM;
    }

    /**
     * @return true for a transaction engine
     */
    public boolean isTransaction() {
        return this == TE;
    }
}
