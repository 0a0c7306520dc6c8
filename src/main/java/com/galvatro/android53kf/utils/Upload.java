/*
 * Sends files to an upload service in two ways. Uploading and UploadingVoice build an OkHttp
 * multipart form with the file and a JSON "params" field that holds a token fetched by GetToken on
 * each call. fileUpload instead POSTs the raw bytes in content through a commons HttpClient with a
 * File-type header, so it needs one of the constructors that fill content and type. Every network
 * call here blocks the calling thread.
 */
package com.galvatro.android53kf.utils;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload {

	  /**
	   * 50,000 ms, applied only to the commons HttpClient and not to okHttpClient.
	   */
	  private static int socketTimeout = 50000;// Socket 超时（毫秒）
	  private static int connTimeout = 50000;// 连接超时（毫秒）
	  /**
	   * Content type sent with the raw-byte POST in fileUpload.
	   */
	  private static String head="multipart/form-data; boundary=ABCD";//定义请求RequestEntity
	  private HttpClient httpClient;//定义HttpClient
	  private byte[] content;//定义内容
	  private String type;//文件后缀
	  /**
	   * One client per Upload, shared by GetToken and the multipart uploads.
	   */
	  private OkHttpClient okHttpClient = new OkHttpClient();
	     public Upload(){
	     }

	 /**
	  * Downloads url synchronously and keeps the body as the bytes to upload later.
	  */
	 public Upload(String url, String fileType) throws HttpException, IOException{
	      MultiThreadedHttpConnectionManager manager = 
	       new MultiThreadedHttpConnectionManager();

	       httpClient = new HttpClient(manager);

	       //设置连接超时和 Socket 超时
	       httpClient.getParams().setIntParameter(
	         "http.socket.timeout", socketTimeout);

	       httpClient.getParams().setIntParameter(
	         "http.connection.timeout", connTimeout);
     
	       GetMethod httpGet = new GetMethod(url);

	       //执行 getMethod
	       httpClient.executeMethod(httpGet);
	        content = httpGet.getResponseBody();
	       // Adds a leading dot if it is missing: "jpg" becomes ".jpg" and ".jpg" stays the same.
	       if (!fileType.startsWith(".")) this.type="." +  fileType;
	       else this.type = fileType;
	  }
	  
	  public Upload(byte[] content,  String fileType) throws HttpException, IOException{
	       this.content = content;
	       if (!fileType.startsWith(".")) this.type="." +  fileType;
	       else this.type = fileType;
	  }
	   /**
	    * Posts to the file endpoint with the token from GetToken, which is an empty string when
	    * fetching it failed.
	    */
	   public String UploadingVoice(String url) throws IOException, JSONException {
		   String token = GetToken();

		   MultipartBody.Builder builder = new MultipartBody.Builder()
				   .setType(MultipartBody.FORM);

		   // The url parameter is a local file path, not a network address.
		   File f = new File(url);//语音文件路径
		   if (f != null) {
			   // The part is labelled image/jpg whatever the file holds.
			   builder.addFormDataPart("file", f.getName(), RequestBody.create(MEDIA_TYPE_JPG, f));
		   }
		   JsonObject params = new JsonObject();
		   params.addProperty("app","kf");
		   params.addProperty("expire","0");
		   params.addProperty("token", token);
		   builder.addFormDataPart("params", params.toString());
		   RequestBody requestBody = builder.build();
		   Request request = new Request.Builder()
				   .url(" http://upload.api.vendor.example/upload/file")
				   .post(requestBody)
				   .build();
		   // execute() blocks until the reply arrives, so callers must run this off the main
		   // thread.
		   Response response = okHttpClient.newCall(request).execute();
		   String result = response.body().string();
		   android.util.Log.i("----", result);
		   return  result;
	   }

	  /**
	   * 上传文件
	   * @param url 文件路径
	   * @param Num （1上传 图片接口.2上传其他文件的接口.）
	   * @return
	   * @throws IOException
	   * @throws JSONException
	   */
	  public String Uploading(String url, int Num) throws IOException, JSONException {
	   String urls = "";
	   // Num 1 chooses the image endpoint; any other value chooses the file endpoint.
	   if(Num==1){
	    urls = "http://upload.api.vendor.example/upload/image";
	   }else{
	    urls = "http://upload.api.vendor.example/upload/file";
	   }
	   String token = GetToken();
	   MultipartBody.Builder builder = new MultipartBody.Builder()
			   .setType(MultipartBody.FORM);

	   File f = new File(url);//文件路径
	   if (f != null) {
		   builder.addFormDataPart("file", f.getName(), RequestBody.create(MEDIA_TYPE_JPG, f));
	   }
	   JsonObject params = new JsonObject();
	   params.addProperty("app","kf");
	   params.addProperty("expire","0");
	   params.addProperty("token", token);
	   builder.addFormDataPart("params", params.toString());
	   RequestBody requestBody = builder.build();
	   Request request = new Request.Builder()
			   .url(urls)
			   .post(requestBody)
			   .build();
	   Response response = okHttpClient.newCall(request).execute();
	   String result = response.body().string();
	   android.util.Log.i("----", result);
	   return  result;
	  }
	/**
	 * Static initialisation runs when the class loads, so this is set before any instance method
	 * uses it.
	 */
	private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
	  private static   String getExtName(String realName,char split){
	       // Keeps everything from the first split character on, separator included: "a.b.mp3"
	       // with '.' gives ".b.mp3"; if the separator is missing, at index 0 or last, it gives "
	       // ".
	       int i = realName.indexOf(split);
	       int leg = realName.length();
	   String exeName ;
	       if(i>0){
	        if((i + 1 ) == leg){
	           exeName = " ";
	        }else{
	           exeName = realName.substring(i, realName.length());
	        }
	       }else{
	        exeName = " ";
	       }
	   return exeName;
	  }
	 /**
	   * 将一个文件转化为字节数组
	  * @param filePath 路径
	  * @return
	  */
	  private static byte[] getBytes(String filePath){
	   byte[] buffer = null;
	   try {
	   File file = new File(filePath);
	   FileInputStream fis = new FileInputStream(file);
	   ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
	   // Copies the file in 1000-byte chunks; on a missing file or read error the result is null.
	   byte[] b = new byte[1000];
	   int n;
	   while ((n = fis.read(b)) != -1) {
	   bos.write(b, 0, n);
	   }
	   fis.close();
	   bos.close();
	   buffer = bos.toByteArray();
	   } catch (FileNotFoundException e) {
	   e.printStackTrace();
	   } catch (IOException e) {
	   e.printStackTrace();
	   }
	   return buffer;
	 }
	 private static void writeFile(byte[] b){
	   // Always writes to this fixed path; failures are only printed.
	   File file = new File("/Java/qw.jpg");
	    FileOutputStream fos;
	  try {
	         fos = new FileOutputStream(file);
	      fos.write(b);
	} catch (Throwable e) {
	   e.printStackTrace();
	      }
	  
	 }

	/**
	 * Builds the HttpClient on first use when the byte-array constructor left it null.
	 */
	public String fileUpload(String destUrl) throws HttpException, IOException{
	     // PostMethod类继承自:HttpMethodBase,实现了HttpMethod接口
		if(httpClient == null){
	   //创建HttpClient类
	      MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
	      httpClient = new HttpClient(manager);
	      //设置连接超时和 Socket 超时
	      httpClient.getParams().setIntParameter("http.socket.timeout", socketTimeout);
	    httpClient.getParams().setIntParameter("http.connection.timeout", connTimeout);
		}
	  //RequestEntity为请求内容实体类
	  RequestEntity re = new ByteArrayRequestEntity(content,head);
	  //创建PostMethod类,表示Post请求
	       PostMethod post = new PostMethod(destUrl);
	  //添加请求头
	       post.addRequestHeader("File-type", type);
	       // The request body is content as it stands, and type travels in the File-type header.
	       post.setRequestEntity(re);
	     //执行post请求
	       httpClient.executeMethod(post);
	      //获取响应内容
	       String response = post.getResponseBodyAsString();
	 //输出返回的字符串
	    com.galvatro.android53kf.log.Log.i("----upload", response);
	    // The reply is URL-decoded before returning, so "%2Fa" becomes "/a" and "+" becomes a
	    // space.
	    return URLDecoder.decode(response, "UTF-8");
	 }
	   /**
	    * Blocking GET that reads the "token" field from the JSON reply; on an IO or JSON error it
	    * returns the empty string it started with.
	    */
	   public String GetToken(){
		   String token = "";
		   Request request = new Request.Builder()
				   .url("http://upload.api.vendor.example/token")
				   .build();
		   Response response = null;
		   try {
			   response= okHttpClient.newCall(request).execute();
			   String body = response.body().string();
			   JSONObject json = new JSONObject(body);
			   token =  json.getString("token");
		   } catch (IOException e) {
			   e.printStackTrace();
		   } catch (JSONException e) {
			   e.printStackTrace();
		   }
		   return token;
	   }

	}
