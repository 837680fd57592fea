/*
 * Retrofit call that fetches the client's base URL itself as text.
 */
package com.torratro.search.engine.torrentz.libretorrent.Parser;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiService {

    @GET(".")
    Call<String> getStringResponse();
}
