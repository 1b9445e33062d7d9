package io.fenteno.storage

import android.content.Context
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

object PLYStorageMigrationHelper {

    @VisibleForTesting
    val FILES_TO_MIGRATE = listOf(
        "user_data.json",
        "user_purchases.json",
        "user_subscriptions_storage.json",
        "user_active_subscriptions.json",
        "content_ids.json"
    )

    /**
     * Moves the known files from cacheDir/fenteno to filesDir/fenteno. Does nothing when the
     * old folder is absent. A file that fails stays in the old folder, so the next call retries
     * it.
     */
    suspend fun migrateFromCacheDirIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        val oldFolder = File(context.cacheDir, "fenteno")
        val newFolder = File(context.filesDir, "fenteno")

        if (!oldFolder.exists()) {
            return@withContext
        }

        if (!newFolder.exists()) {
            newFolder.mkdirs()
        }

        // Nettoyage des fichiers .tmp orphelins d'une tentative précédente avortée
        cleanUpStaleTempFiles(newFolder)

        FILES_TO_MIGRATE.forEach { fileName ->
            val oldFile = File(oldFolder, fileName)

            // A failure on one file is logged and does not stop the others.
            try {
                migrateFile(oldFile, File(newFolder, fileName))
            } catch (e: Throwable) {
                PortHolder.loggerPort.w(
                    "Migration failed for $fileName, will retry on next launch.",
                    e
                )
            }
        }

        // On ne supprime l'ancien dossier QUE s'il est vide
        if (oldFolder.exists() && oldFolder.list()?.isEmpty() == true) {
            // The folder is kept while any file remains, whether it is unmigrated or unknown.
            oldFolder.delete()
        }
    }

    /**
     * Deletes every .tmp file in the folder, including leftovers from a copy cut off before its
     * cleanup ran.
     */
    internal fun cleanUpStaleTempFiles(folder: File) {
        folder.listFiles()?.filter { it.extension == "tmp" }?.forEach { it.delete() }
    }

    /**
     * An existing, non-empty target always wins. In that case the source is deleted without being
     * copied.
     */
    internal fun migrateFile(oldFile: File, newFile: File) {
        if (!oldFile.exists()) return

        // On ne migre que s'il n'y a vraiment rien dans la cible
        if (!newFile.exists() || newFile.length() <= 0L) {
            // Essai 1 : rename atomique
            if (oldFile.renameTo(newFile)) {
                // renameTo can fail, for example across filesystems, so the code falls back to
                // copying.
                return
            }

            // Essai 2 : Copie (Fallback)
            val tempFile = File(newFile.parent, "${newFile.name}.tmp")
            try {
                // The copy goes to a temp name, so the real name only appears through the rename,
                // never half-written.
                oldFile.copyTo(tempFile, overwrite = true)

                if (tempFile.renameTo(newFile)) {
                    // Suppression IMMÉDIATE après la réussite du renameTo
                    oldFile.delete()
                }
            } catch (e: Throwable) {
                PortHolder.loggerPort.w("Migration failed for ${oldFile.name}: ${e.message}", e)
                // On laisse le fichier original en place si l'opération échoue
            } finally {
                // After a successful rename the temp file is gone. This only clears a failed copy
                // or rename, and the source is left in place.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }
        } else {
            // Cas spécifique : La cible existe déjà
            // On s'assure qu'on supprime l'ancien fichier source pour libérer l'espace.
            oldFile.delete()
        }
    }
}
