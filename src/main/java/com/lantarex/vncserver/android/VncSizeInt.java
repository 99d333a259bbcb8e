package com.lantarex.vncserver.android;

import java.util.Locale;

/**
 * Class to represent a 2D size.
 *
 */
public class VncSizeInt
{

    /******************************************************************************
     * The width component of this object
     *****************************************************************************/
    final private int width;
    
    /******************************************************************************
     * The height component of this object
     *****************************************************************************/
    final private int height;
    
    /******************************************************************************
     * @return   the width component of this object
     *****************************************************************************/
    public int getWidth()
    {
        // Never negative, because the constructor rejects negative values.
        return width;
    }
    
    /******************************************************************************
     * @return   the height component of this object
     *****************************************************************************/
    public int getHeight()
    {
        // Never negative, because the constructor rejects negative values.
        return height;
    }
    
    /******************************************************************************
     * Sets the width and height attributes of this object.
     * @param width
     *         the width to be set on this object.
     * @param height
     *          the height to be set on this object.
     *****************************************************************************/
     public VncSizeInt(final int width, final int height)
     {
         // Zero is accepted, so a 0x0 size is valid. If both values are negative, the width error
         // is reported, since width is checked first.
         if (width < 0)
         {
            throw new IllegalArgumentException("Negative width");
         }
         if (height < 0)
         {
            throw new IllegalArgumentException("Negative height");
         }
         
         // Fields are final and set only after both checks pass, so no instance ever holds a
         // negative size.
         this.width  = width;
         this.height = height;
     }
     
     /******************************************************************************
     * Compares the width and height of this object with another VncSizeInt.
     * 
     * @param compareObject the object being compared to this one
     * 
     * @return true if the object is a VncSizeInt of equal size, else false.
     * 
     *****************************************************************************/
     @Override
     public boolean equals(Object compareObject)
     {
        // Anything that is not a VncSizeInt, including null, is unequal.
        if (   compareObject                   == null
            || !(compareObject instanceof VncSizeInt))
        {
            return false;
        }
        
        VncSizeInt compareVncSizeInt = (VncSizeInt)compareObject;
        // Equal only when both width and height match. 800x600 is not equal to 600x800.
        if (   width  != compareVncSizeInt.width
            || height != compareVncSizeInt.height)
        {
            return false;
        }
        
        return true;
     }
     
     /******************************************************************************
     * Generates and returns a hash code value for this object
     * 
     * @return the integer hash code
     *****************************************************************************/
     @Override
     public int hashCode()
     {
        // Equal sizes always give equal hashes, which keeps this consistent with equals. For
        // example, 800x600 gives 800*65536 + 600 = 52429400. Heights of 65536 or more overlap the
        // width bits and widths of 32768 or more overflow, but both cases stay consistent.
        return (width << 16)+height;
     }

     /******************************************************************************
     * Creates a print string of the VncSizeInt object such as:  "800x600"
     * 
     * @return the object formatted into a string
     *****************************************************************************/
     @Override
     public String toString()
     {
        // Locale.US keeps the digits ASCII under any default locale. For example, 800 and 600
        // format as "800x600".
        return String.format(Locale.US, "%dx%d", width, height);
     }

  
}
