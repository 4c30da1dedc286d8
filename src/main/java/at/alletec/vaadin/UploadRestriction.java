/*
 * Limits applied to an upload: how many uploads, which MIME types, an optional maximum image size,
 * and a file size limit that starts at FILE_SIZE_LIMIT and can be changed afterwards.
 */
package at.alletec.vaadin;

import at.alletec.ci.MimeType;

import java.util.EnumSet;

public class UploadRestriction
{
   
   private int                  maxUpload;
   private EnumSet<MimeType>    mimeType;
   private int                  maxImageWidth;
   private int                  maxImageHeight;
   private long                 maxFileSize;
   /**
    * 8 * 1024 * 1024 = 8,388,608 bytes, i.e. 8 MiB.
    */
   public final static long     FILE_SIZE_LIMIT = 8 * 1024 * 1024;
   
   public EnumSet<MimeType> getSupportedMimeTypes()
   {
      return mimeType;
   }
   
   public int getMaxUpload()
   {
      return maxUpload;
   }
   
   /**
    * Leaves both image limits at 0, so hasImagSizeRestriction returns false.
    */
   public UploadRestriction(int maxUpload, EnumSet<MimeType> mimeType)
   {
      this.maxUpload = maxUpload;
      this.mimeType = mimeType;
      this.maxFileSize = FILE_SIZE_LIMIT;
   }
   
   public UploadRestriction(int maxUpload, EnumSet<MimeType> mimeType, int maxImageWidth, int maxImageHeight)
   {
      this.maxUpload = maxUpload;
      this.mimeType = mimeType;
      this.maxImageWidth = maxImageWidth;
      this.maxImageHeight = maxImageHeight;
      this.maxFileSize = FILE_SIZE_LIMIT;
   }
   
   public long getMaxFileSize()
   {
      return maxFileSize;
   }
   
   public void setMaxFileSize(long size)
   {
      maxFileSize = size;
   }
   
   public boolean hasImagSizeRestriction()
   {
      // Only the width decides, regardless of the height: width 800 with height 0 returns true.
      if (maxImageWidth > 0)
         return true;
      return false;
   }
   
   public int getMaxImageWidth()
   {
      return maxImageWidth;
   }
   
   public int getMaxImageHeight()
   {
      return maxImageHeight;
   }
   
}
