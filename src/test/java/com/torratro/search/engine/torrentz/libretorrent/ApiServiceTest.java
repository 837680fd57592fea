/*
 * Points a Retrofit ApiService at a local Pages server and checks that getStringResponse returns
 * the page body unchanged, markup included.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import static org.junit.Assert.assertEquals;

import com.torratro.search.engine.torrentz.libretorrent.Parser.ApiService;

import org.junit.Test;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** ApiService fetches its base URL's page as text. */
public class ApiServiceTest {

    @Test
    public void getStringResponseReturnsThePageText() throws Exception {
        Pages pages = new Pages();
        pages.pages.put("/page/", "<p>page text</p>");
        // The scalars converter lets the body come back as a String, and Retrofit accepts only a
        // base URL that ends in a slash, hence /page/.
        ApiService apiService = new Retrofit.Builder().baseUrl(pages.url("/page/"))
                .addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class);
        assertEquals("<p>page text</p>", apiService.getStringResponse().execute().body());
        pages.stop();
    }
}
