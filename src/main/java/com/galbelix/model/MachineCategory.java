/*
 * Closed set of machine kinds that each MachineType is tagged with.
 */
package com.galbelix.model;

public enum MachineCategory {
    SOURCE,
    MINER,
    KILLER,
    PROCESSOR,
    STORAGE,
    SELLER,
    ORDER_BOARD
}
