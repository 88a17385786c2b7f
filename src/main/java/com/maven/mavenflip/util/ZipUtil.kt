/*
 * Manages per-edition folders under the app's external Downloads directory. unzip downloads an
 * archive from a URL into memory, writes it as edition/name.zip, extracts it into edition/name/
 * and then deletes the archive. getPathHtml and delete compute that same extracted folder, to find
 * its index.html or to remove it. The folder name is the file name from
 * PdfFileExecute.extractFileName with ".zip" removed, so all three methods must get the same url
 * and ed to agree. getPdfPath creates the edition folder and returns a path inside it for an
 * unzipped file.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.os.Environment
import android.util.Log
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipUtil {

    fun delete(context: Context, url: String, ed: String) {
        val name: String = PdfFileExecute.extractFileName(url)
        // Builds the same folder that unzip extracts into; for the name issue.zip and ed 5 this is
        // Downloads/5/issue/. replace removes every ".zip" in the name, not only a trailing one.
        var downloadsPath="${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}${ed}${File.separator}${name.replace(".zip", "")}${File.separator}"
        val dir = File(downloadsPath)
        // Removes the folder and everything extracted into it; the Boolean result is ignored, so a
        // partial delete is not reported.
        dir.deleteRecursively()
    }

    /**
     * Returns the entry page expected inside the folder that unzip creates, without checking that
     * the file exists.
     */
    fun getPathHtml(context: Context, url: String, ed: String):String{
        val name: String = PdfFileExecute.extractFileName(url)
        return "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$ed${File.separator}${name.replace(".zip", "")}${File.separator}index.html"
    }

    fun unzip(context: Context, url: String, ed: String) {

        // The whole archive is held in memory; null means the download failed and was logged, and
        // then nothing is written or extracted.
        val zipContent = downloadBytes(url)

        if (zipContent!= null) {
            var name: String = PdfFileExecute.extractFileName(url)

            val baseDir= "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$ed${File.separator}"

            val localZipPath = baseDir + name
            val localPath = baseDir + name.replace(".zip", "") + File.separator

            // 1. Create ZIP in local directory, making it if needed
            val localFile = File(localZipPath)
            // Creates the edition folder so that writeBytes can create the archive file inside it.
            localFile.parentFile.mkdirs()
            localFile.writeBytes(zipContent)


            // 2. Unzip file
            unzipLocal(
                localZipPath,  // Path to .zip file
                localPath // Path to extracted files
            )


            // The downloaded archive is removed after extraction (unzipLocal throws when it
            // fails), so only the extracted folder stays on disk.
            localFile.delete()


        }




    }

    private fun unzipLocal(zipFile: String, targetDirectory: String) {
        try {
            val fin = FileInputStream(zipFile)
            val zin = ZipInputStream(fin)
            var ze: ZipEntry? = null
            // The trailing separator stops a sibling folder such as issue-other from passing the
            // prefix check below for target issue.
            val targetCanonicalPath = File(targetDirectory).canonicalPath + File.separator


            // Each nextEntry call moves the stream to that entry's data, so the reads below see
            // only the current entry's bytes.
            while (zin.nextEntry.also { ze = it } != null) {
                Log.v("Decompress", "Unzipping " + ze!!.name + " is directory? " + ze!!.isDirectory)

                // Resolves the entry's real path; a name such as ../x lands outside the target
                // folder and is skipped rather than written.
                if (!File(targetDirectory + ze!!.name).canonicalPath.startsWith(targetCanonicalPath)) {
                    Log.w("Decompress", "Skipping entry outside target directory: " + ze!!.name)
                    continue
                }

                if (ze!!.isDirectory) {
                    dirChecker(targetDirectory + ze!!.name)
                } else {
                    val finalFile = targetDirectory + ze!!.name
                    val file = File(finalFile)

                    // Create parent directories if they do not exist
                    if (!file.parentFile.exists()) {
                        // An entry can arrive without an earlier directory entry for its folder,
                        // so parent folders are created here.
                        file.parentFile.mkdirs()
                    }

                    val fout = FileOutputStream(finalFile)
                    val buffer = ByteArray(1024)
                    var n: Int

                    // Copies in 1 KB chunks until read returns -1 at the end of the current entry.
                    while (zin.read(buffer).also { n = it } != -1) {
                        fout.write(buffer, 0, n)
                    }

                    fout.close()

                }

            }
            zin.close()
        }catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
            // Rethrown after logging so that unzip stops before it deletes the downloaded archive.
            throw e
        }
    }

    private fun dirChecker(dir: String) {
        val file = File(dir)
        if (!file.isDirectory) file.mkdirs()
    }

    /**
     * Creates Downloads/edition if it is missing and returns the path of the file named from uri
     * inside it; the file itself is not created.
     */
    fun getPdfPath(context: Context, uri: String?, edition: String):String{
        val fileName = PdfFileExecute.extractFileName(uri)
        val filePath: String = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/${edition}"
        val file = File(filePath)

        // Make sure the path directory exists.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }

        val fileArchives = File(filePath)

        if(!fileArchives.exists()){
            fileArchives.mkdirs() //cria pasta no storage do celular se ela não existir
        }

        return fileArchives.absolutePath + File.separator+ fileName
    }

    private fun downloadBytes(uri: String?): ByteArray? {
        try {
            val url = URL(uri)
            val urlConnection = url.openConnection()
            // Connecting and reading each time out after 30 seconds.
            urlConnection.connectTimeout= 30000
            urlConnection.readTimeout=30000
            val inputStream = urlConnection.getInputStream()
            // use closes the stream after the bytes are read; any failure, including a malformed
            // URL or a timeout, is logged and returns null.
            DataInputStream(inputStream).use { dataInputStream ->
                return getBytesFromInputStream(dataInputStream)
            }
        }catch (ex: Exception){
            Log.e("Debug","FileUtil::downloadImage::URL: ${uri} message: ${ex.message}")
        }
        return null
    }

    private fun getBytesFromInputStream(inputStream: InputStream): ByteArray {
        val bos = ByteArrayOutputStream()
        // Reads through a 64 KB buffer until end of stream, and the output grows to hold the whole
        // body.
        val buffer = ByteArray(65535)
        var read = inputStream.read(buffer)
        while (read != -1) {
            bos.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }


        return bos.toByteArray()
    }

}
