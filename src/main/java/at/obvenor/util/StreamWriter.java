package at.obvenor.util;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamWriter {
  /**
   * Copies the whole stream into filePath in 1 KB chunks and overwrites any existing file. Errors
   * are only printed, so the caller cannot detect a failure. Both streams are closed either way.
   */
  public static void writeStreamToFile(InputStream inputStream,String filePath){
      FileOutputStream fileOutputStream = null;
      try {
          //这里我们将下载的输入流写入到本地文件中
          fileOutputStream = new FileOutputStream(filePath);
          byte[] buffer = new byte[1024]; //定义缓冲区
          int len = 0;
          //用输入流中的每一个字节依次写入
          while( (len=inputStream.read(buffer, 0, 1024)) != -1){
              fileOutputStream.write(buffer, 0, len); //写入文件
          }
          fileOutputStream.flush();
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          closeQuietly(fileOutputStream);
          closeQuietly(inputStream);
      }
  }

  /** Closes c if it is not null; a failure to close is only printed. */
  public static void closeQuietly(Closeable c) {
      if (c == null) {
          return;
      }
      try {
          c.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
  }

}
