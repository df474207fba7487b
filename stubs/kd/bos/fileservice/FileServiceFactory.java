// Stand-in for the platform's file service factory.
package kd.bos.fileservice;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService("attachment");
    }

    public static FileService getImageFileService() {
        return new FileService("image");
    }
}
