/*
 * Builds the HTTP stack: an authenticated client for the backend API, a separate download client
 * without the auth interceptor and with a longer read timeout, and the Retrofit API over Moshi.
 * The base URL is read once, when the singleton API is built, so a later apiEndpoint change does
 * not reach it. Trimming and re-adding the slash gives Retrofit the trailing slash it requires: a
 * setting ending in "/api//" or in "/api" both end in "/api/".
 */
package dev.pelnevio.player.core.di

import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.network.AuthInterceptor
import dev.pelnevio.player.core.network.PelnevioApi
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * Every call made through this client, so every API call, passes AuthInterceptor.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    /** Creatives come from storage URLs that take no bearer token. */
    @Provides
    @Singleton
    @Named("download")
    fun provideDownloadClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

    /** The stored apiEndpoint setting wins over the built-in backend address. */
    @Provides
    @Singleton
    fun providePelnevioApi(client: OkHttpClient, moshi: Moshi, prefs: SecurePrefs): PelnevioApi =
        Retrofit.Builder()
            .baseUrl((prefs.apiEndpoint ?: BuildConfig.API_BASE_URL).trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(PelnevioApi::class.java)
}
