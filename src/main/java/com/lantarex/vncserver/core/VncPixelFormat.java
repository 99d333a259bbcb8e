package com.lantarex.vncserver.core;

/// Pre-defined pixel formats and format manipulators.
public class VncPixelFormat
{
    /** Pre-defined format for 24-bit RGB. */
    public static final VncPixelFormat RGB_888 = new VncPixelFormat()
            .setDepth(24)
            .setBitsPerPixel(32)
            .setBigEndianFlag(false)
            .setTrueColorFlag(true)
            .setRedShift(16)
            .setGreenShift(8)
            .setBlueShift(0)
            .setRedMax(255)
            .setGreenMax(255)
            .setBlueMax(255);

    /** Pre-defined format for 16-bit RGB. */
    public static final VncPixelFormat RGB_565 = new VncPixelFormat()
            .setDepth(16)
            .setBitsPerPixel(16)
            .setBigEndianFlag(false)
            .setTrueColorFlag(true)
            .setRedShift(11)
            .setGreenShift(5)
            .setBlueShift(0)
            .setRedMax(31)
            .setGreenMax(63)
            .setBlueMax(31);

    /** Pre-defined format for 8-bit RGB. */
    public static final VncPixelFormat RGB_332 = new VncPixelFormat()
            .setDepth(8)
            .setBitsPerPixel(8)
            .setBigEndianFlag(false)
            .setTrueColorFlag(true)
            .setRedShift(5)
            .setGreenShift(2)
            .setBlueShift(0)
            .setRedMax(7)
            .setGreenMax(7)
            .setBlueMax(3);

    /** Pre-defined format for 8-bit colour-mapped pixels. */
    public static final VncPixelFormat PAL_8 = new VncPixelFormat()
            .setDepth(8)
            .setBitsPerPixel(8)
            .setBigEndianFlag(false)
            .setTrueColorFlag(false);

    /**
     * Zero defaults give the no-argument constructor its zero-filled state. PAL_8 keeps zero
     * shifts and maxima because equals ignores them for colour-mapped formats.
     */
    private int depth = 0;
    private int bitsPerPixel = 0;
    private boolean bigEndianFlag = false;
    private boolean trueColorFlag = false;
    private int redShift = 0;
    private int greenShift = 0;
    private int blueShift = 0;
    private int redMax = 0;
    private int greenMax = 0;
    private int blueMax = 0;

    /** Constructs a zero-filled pixel information structure. */
    public VncPixelFormat()
    {

    }

    /** Constructs a {@linkplain VncPixelFormat} with every field initialised based on fixed parameters.
     *
     * @param depth is the number of bits in 'bitsPerPixel' that are used for the pixel value.
     * @param bitsPerPixel is the number of bits per pixel used
     * @param bigEndianFlag states whether multi-byte pixels are big or little endian
     * @param trueColorFlag states whether true colour
     * @param redShift is the position within the 'bitsPerPixel' wide intermediate value for the red value
     * @param greenShift is the position within the 'bitsPerPixel' wide intermediate value for the green value
     * @param blueShift is the position within the 'bitsPerPixel' wide intermediate valule for the blue value
     * @param redMax is the maximum value for red
     * @param greenMax is the maximum value for green
     * @param blueMax is the maximum value for blue
     */
    public VncPixelFormat(int depth,
            int bitsPerPixel,
            boolean bigEndianFlag,
            boolean trueColorFlag,
            int redShift,
            int greenShift,
            int blueShift,
            int redMax,
            int greenMax,
            int blueMax)
    {
        // No field is checked, so combinations such as a depth above bitsPerPixel are stored as
        // given.
        this.depth = depth;
        this.bitsPerPixel = bitsPerPixel;
        this.bigEndianFlag = bigEndianFlag;
        this.trueColorFlag = trueColorFlag;
        this.redShift = redShift;
        this.greenShift = greenShift;
        this.blueShift = blueShift;
        this.redMax = redMax;
        this.greenMax = greenMax;
        this.blueMax = blueMax;
    }

    /** Constructs a {@linkplain VncPixelFormat} with every field pre-initialised based on
     * a previously constructed pixel format.
     *
     * @param it is the pixel format to initialise this one from
     */
    public VncPixelFormat(VncPixelFormat it)
    {
        // Copies all ten fields into an independent instance. The preset formats are shared
        // objects, so derive variants this way rather than calling their setters. A null argument
        // throws NullPointerException.
        this.depth = it.depth;
        this.bitsPerPixel = it.bitsPerPixel;
        this.bigEndianFlag = it.bigEndianFlag;
        this.trueColorFlag = it.trueColorFlag;
        this.redShift = it.redShift;
        this.redMax = it.redMax;
        this.greenShift = it.greenShift;
        this.greenMax = it.greenMax;
        this.blueShift = it.blueShift;
        this.blueMax = it.blueMax;
    }

    /** Sets this {@linkplain VncPixelFormat} to the same value fields as another.
     *
     * @param it is the pixel format to initialise this one from
     */
    public void set(VncPixelFormat it)
    {
        // Overwrites every field, so none of this object's previous state survives.
        this.depth = it.depth;
        this.bitsPerPixel = it.bitsPerPixel;
        this.bigEndianFlag = it.bigEndianFlag;
        this.trueColorFlag = it.trueColorFlag;
        this.redShift = it.redShift;
        this.redMax = it.redMax;
        this.greenShift = it.greenShift;
        this.greenMax = it.greenMax;
        this.blueShift = it.blueShift;
        this.blueMax = it.blueMax;
    }

    /**
     * Sets the depth of the {@linkplain VncPixelFormat}.
     *
     * @param depth sets the number of bits in 'bitsPerPixel' that are used for the pixel value.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setDepth(int depth)
    {
        this.depth = depth;
        // Returning this lets calls chain, as the preset formats' initialisers do.
        return this;
    }

    /**
     * Gets the depth from {@linkplain VncPixelFormat}.
     *
     * @return the number of bits in 'bitsPerPixel' that are used for the pixel value.
     */
    public int getDepth()
    {
        // For RGB_888 this is 24 of 32 bits; the top 8 bits carry no colour.
        return this.depth;
    }

    /**
     * Sets the bitsPerPixel of the {@linkplain VncPixelFormat}.
     *
     * @param bitsPerPixel sets the number of bits used for each pixel in the protocol.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setBitsPerPixel(int bitsPerPixel)
    {
        this.bitsPerPixel = bitsPerPixel;
        return this;
    }

    /**
     * Gets the value of the bitsPerPixel field of {@linkplain VncPixelFormat}.
     *
     * @return the number of bits used for each pixel in protocol messages.
     * @see #setBitsPerPixel(int)
     */
    public int getBitsPerPixel()
    {
        return this.bitsPerPixel;
    }

    /**
     * Sets the value of the bigEndianFlag field of {@linkplain VncPixelFormat}.
     *
     * @param bigEndianFlag is the value to set the flag to.
     * @returns this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setBigEndianFlag(boolean bigEndianFlag)
    {
        this.bigEndianFlag = bigEndianFlag;
        return this;
    }

    /**
     * Gets the value of the bigEndianFlag field of {@linkplain VncPixelFormat}.
     *
     * @returns the big-endian flag value
     * @see #setBigEndianFlag(boolean)
     */
    public boolean getBigEndianFlag()
    {
        // All preset formats are little-endian. equals ignores this flag for colour-mapped
        // formats.
        return this.bigEndianFlag;
    }

    /**
     * Sets the value of the trueColorFlag field of {@linkplain VncPixelFormat}.
     *
     * @param trueColorFlag is the value to set the flag to.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setTrueColorFlag(boolean trueColorFlag)
    {
        this.trueColorFlag = trueColorFlag;
        return this;
    }

    /**
     * Gets the value of the trueColorFlag field of {@linkplain VncPixelFormat}.
     *
     * @returns the true-colour flag value
     * @see #setTrueColorFlag(boolean)
     */
    public boolean getTrueColorFlag()
    {
        // When false, pixel values are palette indexes and the shift and max fields take no part
        // in equals.
        return this.trueColorFlag;
    }

    /**
     * Sets the value of the redShift field of {@code VncPixelFormat}.
     *
     * @param redShift is the offset of this channel within 'bitsPerPixel' of the pixel value.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setRedShift(int redShift)
    {
        this.redShift = redShift;
        return this;
    }

    /**
     * Gets the value of the redShift field of {@linkplain VncPixelFormat}.
     *
     * @returns the offset of this channel with 'bitsPerPixel' of the pixel value.
     * @see #setRedShift(int)
     */
    public int getRedShift()
    {
        // A channel value v enters the pixel as v << shift. In RGB_888 pure red is 255 << 16 =
        // 0x00FF0000.
        return redShift;
    }

    /**
     * Sets the value of the greenShift field of {@code VncPixelFormat}.
     *
     * @param greenShift is the offset of this channel within 'bitsPerPixel' of the pixel value.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setGreenShift(int greenShift)
    {
        this.greenShift = greenShift;
        return this;
    }

    /**
     * Gets the value of the greenShift field of {@code VncPixelFormat}.
     *
     * @returns the offset of this channel within 'bitsPerPixel' of the pixel value.
     * @see #setGreenShift(int)
     */
    public int getGreenShift()
    {
        return greenShift;
    }

    /**
     * Sets the value of the blueShift field of {@code VncPixelFormat}.
     *
     * @param blueShift is the offset of this channel within 'bitsPerPixel' of the pixel value.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setBlueShift(int blueShift)
    {
        this.blueShift = blueShift;
        return this;
    }

    /**
     * Gets the value of the blueShift field of {@code VncPixelFormat}.
     *
     * @returns the offset of this channel within 'bitsPerPixel' of the pixel value.
     * @see #setBlueShift(int)
     */
    public int getBlueShift()
    {
        return blueShift;
    }

    /**
     * Sets the value of the redMax field of {@code VncPixelFormat}.
     *
     * @param redMax is the maximum value that can be represented by this channel.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setRedMax(int redMax)
    {
        this.redMax = redMax;
        return this;
    }

    /**
     * Gets the value of the redMax field of {@code VncPixelFormat}.
     *
     * @returns the maximum value that can be represented by this channel.
     * @see #setRedMax(int)
     */
    public int getRedMax()
    {
        // A channel's max is 2^bits - 1. RGB_565 red has 5 bits, so 31, and green has 6, so 63.
        // White is 31<<11 | 63<<5 | 31 = 65535.
        return redMax;
    }

    /**
     * Sets the value of the greenMax field of {@code VncPixelFormat}.
     *
     * @param greenMax is the maximum value that can be represented by this channel.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setGreenMax(int greenMax)
    {
        this.greenMax = greenMax;
        return this;
    }

    /**
     * Gets the value of the greenMax field of {@code VncPixelFormat}.
     *
     * @returns the maximum value that can be represented by this channel.
     * @see #setGreenMax(int)
     */
    public int getGreenMax()
    {
        return greenMax;
    }

    /**
     * Sets the value of the blueMax field of {@code VncPixelFormat}.
     *
     * @param blueMax is the maximum value that can be represented by this channel.
     * @return this {@code VncPixelFormat} is returned, to allow chaining.
     */
    public VncPixelFormat setBlueMax(int blueMax)
    {
        this.blueMax = blueMax;
        return this;
    }

    /**
     * Gets the value of the blueMax field of {@code VncPixelFormat}.
     *
     * @returns the maximum value that can be represented by this channel.
     * @see #setBlueMax(int)
     */
    public int getBlueMax()
    {
        // RGB_332 gives blue only 2 bits (max 3) against 3 bits for red and green. White is 7<<5 |
        // 7<<2 | 3 = 255, filling all 8 bits.
        return blueMax;
    }

    /**
     * Checks whether two {@code VncPixelFormat}s are equal to each other.
     * Colour-mapped formats compare only depth and bits per pixel.
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (!(o instanceof VncPixelFormat))
            return false;
        VncPixelFormat other = (VncPixelFormat)o;
        // These three fields are compared for every format, colour-mapped or not.
        if (bitsPerPixel != other.bitsPerPixel ||
            depth != other.depth ||
            trueColorFlag != other.trueColorFlag)
        {
            return false;
        }
        // Colour-mapped formats stop here, so endianness, shifts and maxima are ignored. PAL_8
        // equals any colour-mapped format with depth 8 and 8 bits per pixel.
        if (!trueColorFlag)
            return true;
        return bigEndianFlag == other.bigEndianFlag &&
               redMax == other.redMax &&
               greenMax == other.greenMax &&
               blueMax == other.blueMax &&
               redShift == other.redShift &&
               greenShift == other.greenShift &&
               blueShift == other.blueShift;
    }

    /**
     * Compute a hash code for {@code VncPixelFormat}.
     */
    public int hashCode()
    {
        // A plain sum of fields. RGB_888 gives 24+32+0+1+16+8+0+255*3 = 846. Different formats can
        // share a value. Colour-mapped formats sum only the fields that equals compares for them.
        if (!trueColorFlag)
            return depth + bitsPerPixel;
        return depth +
                bitsPerPixel +
                (bigEndianFlag ? 1 : 0) +
                (trueColorFlag ? 1 : 0) +
                redShift + greenShift + blueShift +
                redMax + greenMax + blueMax;
    }
}
