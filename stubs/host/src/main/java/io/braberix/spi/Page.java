// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi;

import io.braberix.spi.block.Block;

public final class Page
{
    private final Block[] blocks;

    public Page(Block... blocks)
    {
        this.blocks = blocks.clone();
    }

    public int getChannelCount()
    {
        return blocks.length;
    }

    public int getPositionCount()
    {
        return blocks.length == 0 ? 0 : blocks[0].getPositionCount();
    }

    public Block getBlock(int channel)
    {
        return blocks[channel];
    }
}
