/*
 * Blocking HTTP helpers built on OkHttp. post, get and upload each build a Request, pass its URL
 * through toServer and hand it to execute, which runs the call on the calling thread and returns
 * the body text. All of them share one client. IOException comes only from transport or body-read
 * failures, because the HTTP status is never examined and the body of any response comes back the
 * same way.
 */
package com.dalvetra.salesassistant.util;

import com.dalvetra.salesassistant.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 功能：网络请求工具类（同步，须在子线程调用）
 * post(type, json) posts to Constants.HOST_DYNAMIC_PREFIX plus the path of its type:
 * 0 = API_LOGIN, 1 = API_OTHERS (the {requrl, bizparams, sysparams} envelope), 2 = API_UNION_ID.
 * Every method returns the response body. When the Java system property "erp.server" is set
 * (e.g. http://127.0.0.1:8080/), every request goes to its scheme, host and port instead, with
 * the path kept.
 */
public class OkHttpUtils
{
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every request, so its connection pool and dispatcher are reused rather
     * than rebuilt for each call.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String post(int type, String json) throws IOException
    {
        String path;
        // Only 0 and 2 pick their own path, so 1 and any other value, such as 3 or -1, fall
        // through to API_OTHERS.
        if (type == 0)
        {
            path = Constants.API_LOGIN;
        }
        else if (type == 2)
        {
            path = Constants.API_UNION_ID;
        }
        else
        {
            path = Constants.API_OTHERS;
        }
        Request request = new Request.Builder()
                .url(toServer(Constants.HOST_DYNAMIC_PREFIX + path))
                .post(RequestBody.create(JSON, json))
                .build();
        return execute(request);
    }

    public static String get(String url) throws IOException
    {
        // url must be an absolute http or https URL. Request.Builder.url throws
        // IllegalArgumentException otherwise, and toServer hands an unparsable URL back unchanged.
        Request request = new Request.Builder().url(toServer(url)).get().build();
        return execute(request);
    }

    /**
     * 上传单据附件：billId、billType、reportCode 加上每个文件一段（图片为 images，其它文件为 files），
     * 发到 Constants.UPLOAD_HOST，未设置时发到 BuildConfig.UPLOAD_DEFAULT_HOST。
     */
    public static String upload(String billId, String billType, List<File> images, List<File> others) throws IOException
    {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("billId", billId)
                .addFormDataPart("billType", billType)
                .addFormDataPart("reportCode", Constants.REPORT_CODE);
        addFiles(builder, "images", images);
        addFiles(builder, "files", others);
        String host = Constants.UPLOAD_HOST;
        if (host == null || host.length() == 0)
        {
            host = BuildConfig.UPLOAD_DEFAULT_HOST;
        }
        Request request = new Request.Builder().url(toServer(host)).post(builder.build()).build();
        return execute(request);
    }

    /**
     * Each file becomes its own part under the shared field name, so three images give three parts
     * named images. A null list adds none.
     */
    private static void addFiles(MultipartBody.Builder builder, String name, List<File> files)
    {
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            // The type is guessed from the file name's extension only, so "a.jpg" gives
            // image/jpeg. Unknown extensions give null, which becomes application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
            // The file is read when the body is written during execute, so it must still exist
            // then.
            builder.addFormDataPart(name, file.getName(), RequestBody.create(mediaType, file));
        }
    }

    private static String execute(Request request) throws IOException
    {
        try (Response response = client.newCall(request).execute())
        {
            return response.body().string();
        }
    }

    //设置了 erp.server 时，换掉地址的协议、主机和端口，保留路径
    private static String toServer(String url)
    {
        String server = System.getProperty("erp.server");
        if (server == null || server.length() == 0)
        {
            return url;
        }
        HttpUrl target = HttpUrl.parse(server);
        HttpUrl source = HttpUrl.parse(url);
        if (target == null || source == null)
        {
            return url;
        }
        return source.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build()
                .toString();
    }
}
