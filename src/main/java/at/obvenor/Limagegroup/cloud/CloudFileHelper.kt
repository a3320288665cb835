/*
 * Creates the local media folder if it does not exist, then resolves the cloud file's local path.
 * Audio names use the recordings folder and all others the camera folder.
 */
package at.obvenor.Limagegroup.cloud

import at.obvenor.LCustomClass.media.MediaFiles
import at.obvenor.LCustomClass.ShareUrlParser

import java.io.File

class CloudFileHelper{
     companion object{
         fun getCloudFile(cloudFileName: String): File {
             val dir: File =
                 if (MediaFiles.isAudioFile(cloudFileName)) File(MediaFiles.recordingsDir) else File(MediaFiles.cameraDir)
             if (! dir.exists()) dir.mkdirs()
             return ShareUrlParser.getLocalFile(cloudFileName)
         }
     }
}
