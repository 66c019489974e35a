package dev.pelnevio.player.core.di

import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /** The committed @JsonClass adapters are found by name, so no extra factory is needed. */
    @Provides
    @Singleton
    fun provideMoshi(): Moshi = Moshi.Builder().build()
}
