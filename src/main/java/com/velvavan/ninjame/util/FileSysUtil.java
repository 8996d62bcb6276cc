/*
 * Collects static helpers for app-private storage, the public Pictures and Movies directories,
 * assets, zip extraction, moving and deleting files, free-space checks and Java serialization. The
 * Context-based read and write pairs work in the app's files directory: readFile and writeFile go
 * through readBinaryFile and writeBinaryFile, so text is converted with the platform default
 * charset in both directions. The picture savers that take a File write to it and then call
 * mediaScan so the media index picks the file up. The methods share no state, and each reports
 * failure in its own way: null, false, a rethrown checked exception or a RuntimeException wrapper.
 */
package com.velvavan.ninjame.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * ファイルシステムに対してのユーティリティクラスです。
 */
public class FileSysUtil {

    /**
     * アプリのファイルサブディレクトリを取得する。
     * @param context 権限のあるコンテキスト(activityやapplicationが必要)
     * @param dirName サブディレクトリ名
     * @return ディレクトリ
     */
    public static File getFilesSubDir(Context context, String dirName) {
        // Resolves dirName under getFilesDir() and creates it, with any missing parents, on first
        // use; the mkdirs result is only logged, so the returned File may still not exist.
        File rootDir;
        rootDir = context.getFilesDir();
        File result = new File(rootDir, dirName);
        if (!result.exists()) {
            boolean ret = result.mkdirs();
            Log.d("", "result:" + ret);
        }
        return result;
    }


    public static Uri getResourceUri(Context context, int resId) {
        // Joins the package name and the decimal resource id into an android.resource URI.
        return Uri.parse("android.resource://" + context.getPackageName() + "/"+resId);
    }

    /**
     * 公開ディレクトリであるPICTURESにサブディレクトリを取得する。
     * @param dirName サブディレクトリ名
     * @param canCreate サブディレクトリを作成可能にする
     * @return ディレクトリ
     */
    public static File getPicSubDirOfExStorage(String dirName, boolean canCreate) {
        // With canCreate false the File is returned even if absent, and a failed mkdirs is only
        // logged, so callers must check exists() themselves.
        File result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        if (!result.exists() && canCreate) {
            if (!result.mkdirs()) {
                Log.d(FileSysUtil.class.getName(), "SDカードにディレクトリが作成できませんでした。");
            }
        }
        return result;
    }

    /**
     * 公開ディレクトリであるMOVIESにサブディレクトリを取得する。
     * @param dirName サブディレクトリ名
     * @param canCreate サブディレクトリを作成可能にする
     * @return ディレクトリ
     */
    public static File getVideoSubDirOfExStorage(String dirName, boolean canCreate) {
        // Same as the Pictures variant, but under the public Movies directory.
        File result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), dirName);
        if (!result.exists() && canCreate) {
            if (!result.mkdirs()) {
                Log.d(FileSysUtil.class.getName(), "SDカードにディレクトリが作成できませんでした。");
            }
        }
        return result;
    }

    /**
     * テキストファイルをloadFileName以下から読み込む。
     * @param context コンテキスト
     * @param loadFileName サブディレクトリも指定可能
     * @return 読み込んだファイル内容(読み込めない場合はnull)
     */
    public static String readFile(Context context, String loadFileName) {
        // Bytes are decoded with the platform default charset, matching writeFile's getBytes(); a
        // null from the binary read passes through unchanged.
        byte[] content = readBinaryFile(context, loadFileName);
        return content != null ? new String(content) : null;
    }

    public static List<String> readTextFile(String path, String encoding) {
        // Each element is one line with its terminator stripped, and an empty file gives an empty
        // list. Any failure, including an unknown encoding name, is rethrown wrapped in
        // RuntimeException.
        List<String> result = new ArrayList<>();
        File f = new File(path);
        FileInputStream fin = null;
        InputStreamReader ir = null;
        BufferedReader reader = null;
        try {
            fin = new FileInputStream(f);
            ir = new InputStreamReader(fin, encoding);
            reader = new BufferedReader(ir);
            String read;
            while ((read = reader.readLine()) != null) {
                result.add(read);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the BufferedReader already closes the wrapped streams; the later closes are
            // extra, and any IOException from them is ignored.
            if (reader != null) try { reader.close(); } catch (IOException e) {}
            if (ir != null) try { ir.close(); } catch (IOException e) {}
            if (fin != null) try { fin.close(); } catch (IOException e) {}
        }
    }

    /**
     * バイナリファイルをloadFileName以下から読み込む。
     * @param context コンテキスト
     * @param loadFileName サブディレクトリも指定可能
     * @return 読み込んだファイル内容(読み込めない場合はnull)
     */
    public static byte[] readBinaryFile(Context context, String loadFileName) {

        // ファイルが存在しない場合はnullを返す
        File loadFile = new File( context.getFilesDir().getPath() + "/" + loadFileName );
        // A missing file returns null before any stream is opened; any exception while opening or
        // reading also yields null, so callers can't tell the two cases apart.
        if ( loadFile.exists() == false ) {
            return null;
        }

        // 読み込み用バッファ
        final int BUF_SIZE = 1024;
        byte[] buf = new byte[BUF_SIZE];
        ByteArrayOutputStream baos = null;
        InputStream in = null;

        try {

            in = context.openFileInput( loadFileName );
            baos = new ByteArrayOutputStream();

            int readByte = 0;
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes reads of
            // 1024, 1024 and 452 bytes.
            while (true) {
                readByte = in.read(buf);
                if (readByte == -1) {
                    break;
                }
                baos.write(buf, 0, readByte);
            }

            return baos.toByteArray();

        }
        catch ( Exception ex ) {
            return null;
        }
        finally {
            // Close failures are swallowed so they can't replace the result already returned from
            // try or catch.
            try {
                if (in != null) {
                    in.close();
                }
                if (baos != null) {
                    baos.close();
                }
            }
            catch ( Exception ex ) {
            }
        }

    }

    public static byte[] readBinaryFile(String filePath) {
        File file = new File(filePath);
        InputStream in = null;
        // The buffer is sized from file.length() cast to int, and one read call is made into it,
        // with the count printed to standard output. A missing file gives length 0, then
        // FileInputStream throws and the error is wrapped in RuntimeException.
        byte[] b = new byte[(int) file.length()];
        try {
            in = new FileInputStream(file);
            int rb = in.read(b);
            System.out.println("読み込んだ長さ："+rb);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return b;
    }


    /**
     * assets以下にあるファイルを読み込む。
     *
     * @param assetManager アセットマネージャー
     * @param loadFileName assets以下のファイルからの相対パス
     * @return 読み込んだファイルの内容
     * @throws java.io.IOException io例外
     */
    public static String readResourceFile(AssetManager assetManager, String loadFileName) throws IOException {

        // assetsからファイルを読み込む
        InputStream in = assetManager.open(loadFileName);
        // Reads one char at a time, decoding with the platform default charset; closing the reader
        // after the loop also closes the asset stream.
        InputStreamReader isr = new InputStreamReader(in);
        StringBuffer of = new StringBuffer();

        while (true) {

            int n = isr.read();
            if (n == -1) {
                break;
            }
            of.append((char) n);

        }
        isr.close();

        return of.toString();
    }

    /**
     * テキストファイルをsaveFileName以下に書き込む。
     * @param context コンテキスト
     * @param saveFileName サブディレクトリも指定可能
     * @param content コンテント
     */
    public static void writeFile(Context context, String saveFileName, String content) throws Exception {
        // Encodes with the platform default charset; a null content throws NullPointerException
        // before any file is opened.
        writeBinaryFile(context, content.getBytes(), saveFileName);
    }

    /**
     * テキストファイルの書き込み
     * @param path 保存先パス
     * @param lines 書き込む内容
     * @param encoding エンコーディング
     */
    public static void writeTextFile(String path, List<String> lines, String encoding) {
        // Creates or truncates the file, and every line, the last included, is followed by the
        // platform line separator, so two lines give two separators. Failures are wrapped in
        // RuntimeException.
        File f = new File(path);
        FileOutputStream fout = null;
        OutputStreamWriter ow = null;
        BufferedWriter writer = null;
        try {
            fout = new FileOutputStream(f);
            ow = new OutputStreamWriter(fout, encoding);
            writer = new BufferedWriter(ow);
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (writer != null) try { writer.close(); } catch (IOException e) {}
            if (ow != null) try { ow.close(); } catch (IOException e) {}
            if (fout != null) try { fout.close(); } catch (IOException e) {}
        }
    }

    /**
     * バイナリファイルをsaveFileName以下に書き込む。
     * @param context コンテキスト
     * @param saveFileName サブディレクトリも指定可能
     * @param content コンテント
     */
    public static void writeBinaryFile(Context context, byte[] content, String saveFileName) throws Exception {
        // MODE_PRIVATE replaces any existing file of that name; exceptions from opening or writing
        // reach the caller unchanged, and only a failure on close is swallowed.
        OutputStream out = null;

        try {
            out = context.openFileOutput(saveFileName, Context.MODE_PRIVATE);
            out.write(content, 0, content.length);

        } catch (Exception e) {
            throw e;

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // 何もしない
                }
            }

        }
    }

    /**
     * Creates or overwrites directory/fileName; nothing here creates directory, so a missing one
     * surfaces as a RuntimeException wrapping the open failure.
     */
    public static void writeBinaryFile(File directory, String fileName, byte[] content) {
        File file = new File(directory, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 画像を指定ディレクトリに書き出す(pngやjpegなどをbyte配列形式ですでに持っている場合はこのメソッドを使うといい)
     * @param context コンテキスト
     * @param src byte配列形式の写真(png, jpegの場合)
     * @param file メタデータも含めたファイル
     * @return 保存の成否: true=成功, false=失敗
     */
    public static Boolean savePicture(Context context, byte[] src, File file) {
        // The stream is closed before mediaScan so the scanner sees the complete file; an
        // IOException from open, write or close returns false and skips the scan.
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(src);
            } finally {
                out.close();
            }
            mediaScan(context, file);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 画像を指定ディレクトリに書き出す(bitmapで持っている場合はこのメソッドを使うといい)
     * @param context コンテキスト
     * @param src bitmap形式の写真
     * @param file メタデータも含めたファイル
     * @return 保存の成否: true=成功, false=失敗
     */
    public static Boolean savePicture(Context context, Bitmap src, Bitmap.CompressFormat format, File file) {
        // A null bitmap returns false before the file is created or touched.
        if (src == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality is fixed at 100 for every format.
                src.compress(format, 100, out);
            } finally {
                out.close();
            }
            mediaScan(context, file);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 画像をアプリのプライベートディレクトリに書き出す。(MODE_PRIVATE指定)
     * @param context コンテキスト
     * @param src ソース画像
     * @param format 形式(pngかjpeg)
     * @param fileName ファイル名(サブディレクトリ指定可能だが親ディレクトリはこのメソッドで作成しないこと。)
     * @return 保存の成否: true=成功, false=失敗
     */
    public static Boolean savePicToPrivate(Context context, Bitmap src, Bitmap.CompressFormat format, String fileName) {
        // Delegates with Context.MODE_PRIVATE, so an existing file of that name is replaced.
        return savePicToPrivate(context, Context.MODE_PRIVATE, src, format, fileName);
    }

    /**
     * 画像をアプリのプライベートディレクトリに書き出す。
     * @param context コンテキスト
     * @param mode ファイルモード
     * @param src ソース画像
     * @param format 形式(pngかjpeg)
     * @param fileName ファイル名(サブディレクトリ指定可能だが親ディレクトリはこのメソッドで作成しないこと。)
     * @return 保存の成否: true=成功, false=失敗
     */
    public static Boolean savePicToPrivate(Context context, int mode, Bitmap src, Bitmap.CompressFormat format, String fileName) {
        try {
            // No media scan follows, since the file is in app-private storage. Only IOException is
            // caught, so a null src throws NullPointerException to the caller after the stream has
            // been opened and closed.
            FileOutputStream out = context.openFileOutput(fileName, mode);
            try {
                src.compress(format, 100, out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * アプリケーションからファイルが書き込まれたことをシステムに通知し、スキャンさせる。
     * @param context アプリケーションのコンテキスト
     * @param target スキャン対象パス
     */
    public static void mediaScan(Context context, File target) {
        Uri uri = Uri.fromFile(target);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * zipファイルを同じディレクトリに展開する。
     * @param zipFile 対象zipファイル
     * @return 拡張子を除いたパス
     */
    public static File unzip(File zipFile) throws ZipException, IOException
    {
        // Extracts next to the zip itself; basePrefix ends with a separator so the containment
        // check below matches whole directory names.
        ZipFile zip = new ZipFile(zipFile);
        String basePath = zipFile.getAbsoluteFile().getParentFile().getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        // 展開
        for (Enumeration<? extends ZipEntry> entries = zip.entries();
             entries.hasMoreElements();)
        {
            ZipEntry entry = entries.nextElement();
            File destFile = new File(zipFile.getParentFile(), entry.getName());
            // An entry whose canonical path leaves the zip's directory aborts the whole
            // extraction. For a zip in /data/x, the entry ../y.txt resolves to /data/y.txt and
            // fails; thanks to the trailing separator, ../xy/z, resolving to /data/xy/z, fails as
            // well instead of passing as a prefix of /data/x. Entries extracted before the failing
            // one stay on disk.
            if (!destFile.getCanonicalPath().startsWith(basePrefix)) {
                zip.close();
                throw new ZipException("zip entry is outside of the target directory: " + entry.getName());
            }
            if (entry.isDirectory())
            {
                destFile.mkdirs();
            } else
            {
                BufferedInputStream is = null;
                BufferedOutputStream dest = null;
                try {
                    is = new BufferedInputStream(
                            zip.getInputStream(entry));
                    // Parents are created here as well, since archives may list files without
                    // separate directory entries.
                    if (!destFile.getParentFile().exists()) {
                        destFile.getParentFile().mkdirs();
                    }
                    int currentByte;
                    FileOutputStream fos = new FileOutputStream(destFile);
                    dest = new BufferedOutputStream(fos);

                    byte[] wrote = new byte[1024];
                    // Each destination file is created or overwritten in 1024-byte chunks.
                    while ((currentByte = is.read(wrote)) > 0)
                    {
                        dest.write(wrote, 0, currentByte);
                    }
                } catch (FileNotFoundException e) {
                    throw e;
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (is != null) try { is.close(); } catch (IOException e) {}
                    if (dest != null) try { dest.close(); } catch (IOException e) {}
                }
            }
        }

        zip.close();
        // Returns the path named after the zip minus its last extension (game.zip gives game
        // beside it); nothing checks that a directory by that name was extracted.
        return getFileWithoutAnyExtension(zipFile);
    }

    /**
     * 指定ファイルのパスを、拡張子を除いて返す。
     * @param zipFile 対象ファイル
     * @return 拡張子を除いたパス
     */
    public static File getFileWithoutAnyExtension(File zipFile) {
        String fileNameWithoutAnyExtension = getNameWithoutAnyExtension(zipFile);
        File result = new File(zipFile.getParent(), fileNameWithoutAnyExtension);
        return result;
    }

    /**
     * Only the text after the last dot is removed, so archive.tar.gz gives archive.tar. A name
     * with no dot makes lastIndexOf return -1, and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String getNameWithoutAnyExtension(File zipFile) {
        String fileName = zipFile.getName();
        String fileNameWithoutAnyExtension = fileName.substring(0, fileName.lastIndexOf("."));
        return fileNameWithoutAnyExtension;
    }

    /** ファイルのコピー */
    public static boolean copy(File src, File dest) {
        // A missing src returns false without touching dest; otherwise dest is created or
        // overwritten, and try-with-resources closes both streams. The loop ends on a read of 0 or
        // -1.
        if (src.exists()) {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) >0){
                    out.write(buf, 0, len);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Entries are moved by renaming through overrideMove, so they leave src; dest is created one
     * level deep if absent. Every entry is attempted even after a failure: with three entries and
     * one failed rename, the result is false and the other two are moved. A src that is not a
     * directory gives a null list and a NullPointerException.
     */
    public static boolean copySubFiles(File src, File dest) {
        // コピー先がなければ作成する
        if (!dest.exists()) {
            dest.mkdir();
        }
        // 移動しようとしている対象のファイルたちを取得する。
        String[] allList = src.list();

        boolean isMovedAll = true;

        for (String fileName : allList) {
            File moveFile = new File(src.getPath() + "/" + fileName);

            File destFile = new File(dest.getPath() + "/" + moveFile.getName());
            if (!overrideMove(moveFile, destFile)) { // 上書き移動する最中にエラーあり
                isMovedAll = false; // 結果出力用に実行結果を保持する。エラーがあった場合のみfalseが代入される
            }
        }
        return isMovedAll;
    }

    /**
     * ファイルの上書き移動
     */
    public static boolean overrideMove (File src, File dest) {
        // dest is deleted, recursively if it is a directory, before the rename, so if renameTo
        // then returns false the old dest is already gone and src stays where it was.
        if (dest.exists()) { // 既にコピー先に同名のファイルが存在するか
            recursiveDelete(dest); // すでにコピー先に同名のファイルが存在する場合は削除する
        }
        // いくつかの問題によりfalseが返ることがある。
        return src.renameTo(dest);
        /*
        中で実行されているrenameメソッドのドキュメントによると
        たとえば、ファイルはすでに存在しているにもかかわらず上書き移動できない場合はfalseを返す；
        そのほか、dstが他のファイルシステム上にあるために
        操作がサポートされていない場合にもfalseを返す
         */
    }

    /*
     * 再帰的にファイルを削除していく、フォルダは空でないと削除できないため
     */
    public static void recursiveDelete(File fileOrDirectory){
        // もし存在しないファイル（フォルダ）なら即リターン
        if(!fileOrDirectory.exists()) return;
        // もしファイルなら即削除
        if(fileOrDirectory.isFile()){ fileOrDirectory.delete(); }
        // もしフォルダ（ディレクトリ）なら中身を再帰的に舐めて誰もいなくなってから自分自身を削除
        if(fileOrDirectory.isDirectory()){
            // フォルダ（ディレクトリ）の中身を取得して
            File[] children = fileOrDirectory.listFiles();
            // それらの同じ動作を行う（削除できるか、誰もいなくなるまで再帰的に下っていく）
            for(int i = 0; i < children.length; i++){ recursiveDelete(children[i]); }
            // 中身が誰もいなくなったら自分自身を削除
            fileOrDirectory.delete();
        }
    }

    /**
     * 使用可能なKByteをFile.getPathメソッドの返り値をiPathに入れて取得する。
     * @param iPath パス
     * @return 使用可能なKByte
     */
    public static int checkAvailableKB(String iPath){
        // The block count is widened to long before multiplying so large volumes don't overflow
        // int: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which /1024 turns into
        // 4,000,000 KB before the final int cast.
        final StatFs stat = new StatFs(iPath); //ファイルシステムの状態を取得
        return (int)((long)stat.getAvailableBlocks() * stat.getBlockSize()/1024); //使用可能な容量
    }

    /**
     * Closing the ObjectOutputStream flushes and closes fos on success, and the finally close
     * covers the path where writeObject throws. mode goes straight to openFileOutput, so
     * MODE_PRIVATE replaces an existing file.
     */
    public static boolean serializeObj(Serializable obj, Context context, int mode, String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            // Failures are printed, and false tells the caller the object wasn't written.
            fos = context.openFileOutput(fileName, mode);
            os = new ObjectOutputStream(fos);
            os.writeObject(obj);
            os.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace(); // TODO:catchを整える
            return false;
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException e) {}
        }
    }

    /**
     * Returns the stored object, or null when the file is missing or unreadable or its class can't
     * be resolved, so a stored null looks the same as a failure. The caller casts the result to
     * the expected type.
     */
    public static Object deserializeObj(Context context, String fileName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object result = null;
        try {
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            result = ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace(); // TODO:catchを整える
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) {}
        }
        return result;
    }



}
