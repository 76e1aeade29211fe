package com.valberio.bean;

/**
 * A logged measurement: the same row as a measurement item, with the value and date it was entered with.
 */
public class InputList extends UserRecordTypeItem {
}
