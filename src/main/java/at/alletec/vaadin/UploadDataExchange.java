/*
 * Receiver of finished uploads, given either the bytes in memory or a file, always with the file
 * name and MIME type.
 */
package at.alletec.vaadin;

import at.alletec.ci.MimeType;

import java.io.File;

public interface UploadDataExchange
{
   
   public void setUploadMemoryData(String fileName, byte[] data, MimeType type) throws Exception;
   
   public void setUploadFileData(String fileName, File file, MimeType type) throws Exception;
   
}
