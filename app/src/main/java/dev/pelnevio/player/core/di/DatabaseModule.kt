/*
 * Gives the app one Room database on the file pelnevio.db and hands out its DAOs for injection;
 * the test helpers open that same file name to seed and read rows.
 */
package dev.pelnevio.player.core.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import dev.pelnevio.player.core.data.db.DownloadedAssetDao
import dev.pelnevio.player.core.data.db.PelnevioDatabase
import dev.pelnevio.player.core.data.db.ProofOfPlayDao
import dev.pelnevio.player.core.data.db.TelemetryBufferDao
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Scoped as a singleton, so every DAO below comes from the same open database.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): PelnevioDatabase =
        Room.databaseBuilder(context, PelnevioDatabase::class.java, "pelnevio.db").build()

    /**
     * Unscoped: each injection asks the singleton database for its DAO again.
     */
    @Provides
    fun provideTelemetryBufferDao(db: PelnevioDatabase): TelemetryBufferDao = db.telemetryBufferDao()

    @Provides
    fun provideProofOfPlayDao(db: PelnevioDatabase): ProofOfPlayDao = db.proofOfPlayDao()

    @Provides
    fun provideDownloadedAssetDao(db: PelnevioDatabase): DownloadedAssetDao = db.downloadedAssetDao()
}
