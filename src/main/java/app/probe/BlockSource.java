package app.probe;

/**
 * Splits a PW suffix into its occupied header sectors and its spectrum blocks (BlockDataBuffer).
 */
interface BlockSource {
    void load(byte[] data);

    byte[] getCompactBlocks();

    byte[] getDataBlocks();
}
