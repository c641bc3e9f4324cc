package pluto.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;

public class ZipFileManager {

    // log 생성
    private static final Logger log = LoggerFactory.getLogger(ZipFileManager.class);

    /** ZIP 압축파일 여부 */
    public static boolean isCompressed(String file_name) {
        // Null counts as not compressed; only the extension is checked, ignoring case, so "A.ZIP"
        // gives true.
        if (file_name == null) {
            return false;
        }
        String temp = file_name.toLowerCase();
        return temp.endsWith(".zip");
    }

    /** 파일을 압축(원본파일유지) */
    public static String makeZip(String base, String fileName) throws Exception {
        return makeZip(base, fileName, true);
    }

    /** 파일을 압축(keepOriginal=false 인 경우 원본파일삭제) */
    public static String makeZip(String base, String fileName, boolean keepOriginal) throws Exception {
        // 원본 파일 및 압축 파일명
        File f = new File(base + File.separator + fileName);
        // The archive is written next to the source, e.g. "a.txt" in base gives base/a.txt.zip
        // holding one entry named "a.txt".
        String zipFileName = fileName + ".zip";
        try (FileInputStream fis = new FileInputStream(f)) {
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(base + File.separator + zipFileName))) {

                // Zip Entry 생성
                ZipEntry ze = new ZipEntry(fileName);
                zos.putNextEntry(ze);
                byte[] b = new byte[128];
                try {
                    // 실제 파일 읽어서 쓰기
                    for (int i; (i = fis.read(b)) > 0;) {
                        zos.write(b, 0, i);
                        zos.flush();
                    }
                } catch (Exception ex) {
                    log.error("Exception", ex);
                    throw ex;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }

        // 기존 파일 삭제(keepOriginal=true 인 경우는 삭제하지 않음)
        if (!keepOriginal) {
            boolean fileDel = f.delete();
            if (!fileDel) {
                log.error("File deletion failed");
            }
        }

        // 압축 파일 경로 리턴
        return base + "/" + zipFileName;
    }

    /** 압축 해제 */
    public static String unZip(String zipFile, String destBase, boolean keepZipFile) throws Exception {
        return unZip(zipFile, destBase, null, keepZipFile);
    }

    /** 압축 해제 */
    public static String unZip(String zipFile, String destBase, String newFile, boolean keepZipFile) throws Exception {
        // Only names ending in .zip (any case) are accepted; anything else, including null, goes
        // to the final throw.
        if (zipFile != null && zipFile.toLowerCase().endsWith(".zip")) {
            InputStream is = null;
            boolean fromHttp = false;
            if (zipFile.toLowerCase().startsWith("http://")) {
                FileElement fe = FileElement.getFileElement(zipFile);
                is = fe.getStream();
                fromHttp = true;
            } else {
                is = new FileInputStream(new File(zipFile));
            }

            try (ZipInputStream zis = new ZipInputStream(is)) {
                // 대상 파일명이 없으면 압축 엔트리명 사용
                ZipEntry ze = zis.getNextEntry();
                // With no explicit target name, the first entry's name is used, and an archive
                // with no entries fails here; later entries are never read.
                if (newFile == null || newFile.trim().equals("")) {
                    if (ze == null) {
                        throw new Exception("Zip file has no entry: " + zipFile);
                    }
                    newFile = ze.getName();
                }
                File target = new File(destBase + File.separator + newFile);
                // The containment check runs only when the target name equals the entry name; e.g.
                // an entry "../x" under /data resolves to /x, which is not under /data/, so it is
                // rejected.
                if (ze != null && newFile.equals(ze.getName()) && !isInside(new File(destBase + File.separator), target)) {
                    throw new Exception("Zip entry is outside of the target directory: " + newFile);
                }
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    byte[] b = new byte[128];
                    try {
                        for (int i; (i = zis.read(b)) > 0;) {
                            fos.write(b, 0, i);
                            fos.flush();
                        }

                    } catch (Exception e) {
                        log.error(e.getMessage());
                        throw e;
                    }
                }
            } catch (Exception ex) {
                log.error("Exception", ex);
                throw ex;
            }

            // 기존 파일 삭제(keepZipFile=true 인 경우와 http에서 받은 압축 파일 삭제하지 않음)
            if (!keepZipFile && !fromHttp) {
                File f = new File(zipFile);
                boolean fileDel = f.delete();
                if (!fileDel) {
                    log.error("File deletion failed");
                }
            }
            return newFile;

        } else {
            throw new Exception(" Not a zip file");
        }
    }

    /** 대상 파일이 기준 디렉토리 하위에 있는지 여부 */
    private static boolean isInside(File baseDir, File target) throws Exception {
        // Canonical paths resolve ".." and symbolic links before the prefix test.
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator keeps a base of /data from matching a sibling such as
        // /database/x.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }
}
