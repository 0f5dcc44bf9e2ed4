/*
 * Writes a multipart/form-data body in three steps: plain string fields first, then each FormFile
 * as a part whose data is copied from its stream, then the closing boundary. HttpRequest uses it
 * only when the body has at least one part. Closing it closes the stream of each non-null part.
 */
package jp.synotia.sdk.http;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import jp.synotia.sdk.internal.util.IoUtils;
import jp.synotia.sdk.internal.util.Logger;

public class MultipartBody implements Closeable
{
	public ArrayList<FormFile> parts;
	
	/**
	 * ひとつの multipart/form-data として送信される個別のファイルを表すクラス
	 */
	public static class FormFile implements Closeable
	{
		/**
		 * name is the form field name, contentType goes into the part's Content-Type header, and
		 * only the last segment of path is used, as the filename. The bytes sent come from stream;
		 * the file at path is not read.
		 */
		public String name;
		public String contentType;
		public String path;
		public InputStream stream;
		/**
		 * Writes the part header, copies the whole stream, then ends the part with CRLF; the next
		 * boundary line or the final --boundary-- follows. For name "img" and path /a/b.png the
		 * header line is Content-Disposition: form-data; name="img"; filename="b.png".
		 */
		public void writePart(OutputStream outputStream, String boundary) throws IOException
		{
			//ファイル名
			File file = new File(path);
			
			//ファイル送信
			outputStream.write(("--" + boundary + "\r\n").getBytes());
			outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"").getBytes());
			outputStream.write(("; filename=\"" + file.getName() + "\"").getBytes());
			outputStream.write("\r\n".getBytes());
			outputStream.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());
			
			//データ部
			IoUtils.copy(stream, outputStream);
			
			//終了
			outputStream.write("\r\n".getBytes());
		}
		@Override
		public void close() throws IOException {
			try {
				stream.close();
			} finally {
				//二重に閉じないようにするため必ず null にする
				stream = null; 
			}
		}
	}
	
	private void writeFields(OutputStream outputStream, Map<String,String> fields, String boundary) throws IOException
	{
		// Each field becomes a part with no Content-Type header and the value as its body.
		Set<String> keys = fields.keySet();
		
		for( String key : keys )
		{
			String value = fields.get(key);
			
			outputStream.write(("--" + boundary + "\r\n").getBytes());
			outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
			outputStream.write("\r\n\r\n".getBytes());
			outputStream.write(value.getBytes());
			outputStream.write("\r\n".getBytes());
		}
	}
	
	public int getPartCount()
	{
		return parts == null ? 0 : parts.size();
	}
	
	/**
	 * このデータを、指定された boundary でフォームデータとして指定の出力ストリームに書き込みます。
	 * 
	 * @param outputStream 書き込み先
	 * @param fields 通常パラメータ
	 * @param boundary 区切り文字列
	 */
	public void writeTo(OutputStream outputStream, Map<String,String> fields, String boundary) throws IOException
	{
		// Field values and part paths are logged only when debug logging is on; this does not
		// change what is written.
		if (Logger.isDebugEnabled()) {
			if (fields != null)
			{
				for (String key : fields.keySet())
				{
					Logger.debug(true, key + " : " + fields.get(key));
				}
			}
			if (this.parts != null) {
	
				for (FormFile part : parts)
				{
					Logger.debug(true, "UPLOAD FILE:" + part.path);
					Logger.debug(true, "CONTENT TYPEFILE:" + part.contentType);
				}
			}
		}
		
		//1. 通常パラメータの送信
		writeFields(outputStream, fields, boundary);
		
		//2. アップロードファイルの送信
		if (parts != null)
		{
			for (int i = 0, size = parts.size(); i < size; ++i)
			{
				parts.get(i).writePart(outputStream, boundary);
			}
		}
		
		//3. フォーム送信の終わり
		outputStream.write(("--" + boundary + "--\r\n").getBytes());
	}
	
	@Override
	public void close()
	{
		if (parts != null)
		{
			for (FormFile part : parts)
			{
				// A part whose close fails is logged and skipped, so the remaining parts are still
				// closed.
				if (part != null)
				{
					try
					{
						part.close();
					}
					catch( IOException ex )
					{
						Logger.error(ex.getMessage());
						//ignore
					}
				}
			}
		}
	}
}
