/*
 * Decides whether the companion ID app package is present, which signed build of it is installed,
 * and whether its version is high enough for a given feature; it can also send the user to get
 * that app. Every state check first calls getIdAppType, which hashes the package's signing
 * certificates (via getSignatures and getAppSignature) and matches the hash against three known
 * values. For the test hash, the version name picks the type. The check then compares
 * getPackageVersionCode against a per-feature threshold chosen by that type. installApp reuses the
 * hash to choose between a scheme launch, whose scheme depends on the DAM package's version, and a
 * market link. No state is kept between calls.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ID アプリ関連処理クラス
 */
public class IdAppUtil {
    /**
     * Used only as the log tag for the Logger enter and exit calls in two of the checks.
     */
    private static final String TAG = IdAppUtil.class.getSimpleName();

    private static final String IDAPP_PACKAGE_NAME = "com.ixvano.android.idmanager";
    /**
     * Built from the ID app's package name and opened by startPlayStore.
     */
    private static final String MARKET_URL = "market://details?id=" + IDAPP_PACKAGE_NAME;

    /**
     * Package whose version code canStartDetailApplicatrionActivity reads to choose the launch
     * scheme.
     */
    private static final String DAM_PACAKAGE_NAME = "com.ixvano.android.applicationmanager";

    /**
     * Appended as the final cId value in startDetailApplicatrionActivity when the package carries
     * the IDAPP_SIGNATURE hash; IDAPP_TEST_ID is used instead for the test hash.
     */
    private static final String IDAPP_ID = "10000016804";
    private static final String IDAPP_TEST_ID = "90000000396";

    /**
     * Goes in front of FOR_START_DETAIL_APP_ACTIVITY_URL; SCHEME_STORE is picked when the DAM
     * version is below the threshold, SCHEME_DAM when it is at or above it.
     */
    private static final String SCHEME_STORE = "dcmstore";
    private static final String SCHEME_DAM = "dcmdam";

    /*
     * 以下はID アプリのバージョンコード.
     */

    /** 全契約用  */
    private static final int IDAPP_OIDC_VERSIONCODE = 49000;

    /** 全契約用 idenバージョン */
    private static final int IDAPP_OIDC_IDEN_VERSIONCODE = 57000;

    /** 全契約用 トークンチェック対応バージョン */
    private static final int IDAPP_OIDC_TOKEN_AND_CHECK_VERSIONCODE = 66100;

    /** 全契約用 号利用設定対応バージョン */
    private static final int IDAPP_OIDC_ID_SETTING_VERSIONCODE = 80100;

    /** 全契約用 号利用設定「今後表示しない」対応バージョン */
    private static final int IDAPP_OIDC_ID_SETTING_DO_NOT_ASK_AGAIN_VERSIONCODE = 82100;

    /** 全契約用 トークン認証判定時用バージョン */
    private static final int IDAPP_OIDC_GETSTATUS_VERSIONCODE = 76100;

    /** フレッツ専用 */
    private static final int IDAPP_CF_OIDC_VERSIONCODE = 1055000;

    /** フレッツ専用 idenバージョン */
    private static final int IDAPP_CF_OIDC_IDEN_VERSIONCODE = 1063000;

    /** フレッツ専用 トークンチェック対応バージョン */
    private static final int IDAPP_CF_OIDC_TOKEN_AND_CHECK_VERSIONCODE = 1072100;

    /** フレッツ専用 号利用設定対応バージョン */
    private static final int IDAPP_CF_OIDC_ID_SETTING_VERSIONCODE = 1086100;

    /** フレッツ専用 号利用設定「今後表示しない」対応バージョン */
    private static final int IDAPP_CF_OIDC_ID_SETTING_DO_NOT_ASK_AGAIN_VERSIONCODE = 1088100;

    /** フレッツ専用 トークン認証判定時用バージョン */
    private static final int IDAPP_CF_OIDC_GETSTATUS_VERSIONCODE = 1082100;

    /**
     * Inclusive minimum for the DAM package's version code; at or above it, the DAM scheme is
     * used.
     */
    private static final int CAN_START_DETAIL_APP_ACTIVITY_VERSIONCODE = 100003;

    /**
     * Stored in lowercase hex but compared case-insensitively, because getAppSignature produces
     * uppercase hex. A match marks the PRE_INSTALLED type.
     */
    private static final String IDAPP_SIGNATURE = "32d11f653567d12134eff62dd584d0201531acd2ff56ebe42a4f814bbbe8b4d9";
    /**
     * A match marks the CF type. installApp does not check this value, so such a package is sent
     * to the market link.
     */
    private static final String IDAPP_CF_SIGNATURE = "373725eda6c664b315d892faa35a26f38dd7e89d644775a1f7d4c96c51fbf60e";

    /**
     * A match defers the type decision to the package's version name in getIdAppType.
     */
    private static final String IDAPP_TEST_SIGNATURE = "183ca68e27a2222fde2d463de7a16da3fcf1da808dfc42de1326c8f63f6194d3";

    /**
     * Tail of the launch URI without its scheme; it ends in an encoded cId= so the ID appended
     * afterwards becomes that parameter's value.
     */
    private static final String FOR_START_DETAIL_APP_ACTIVITY_URL =
            "://launch?url=http%3A%2F%2Fapps.dmkt-sp.jp%2FSpApps%2FdetailApp%3Fdcmstore_view%3Dnone%26cId%3D";

    /**
     * ID アプリの状態
     */
    public enum IdAppInstallState {
        /** インストール済(バージョン条件を満たしている) */
        INSTALLED,
        /** 未インストール */
        NOT_INSTALLED,
        /** アップデート要 */
        NEEDUPDATE,
    }

    /**
     * 利用可能な ID アプリの種類
     */
    private enum IdAppType {
        /** 事前インストール版 */
        PRE_INSTALLED,
        /** フレッツ専用 */
        CF,
        /** 未インストール */
        NOT_INSTALLED,
    }

    /**
     * 指定パッケージの署名の SHA-256 ハッシュを 16 進文字列で取得する.
     */
    @Nullable
    private static String getAppSignature(@NonNull Context context, @NonNull String packageName) {
        // Only the digest and stream exceptions are caught here; errors while reading the package
        // are already absorbed inside getSignatures.
        try {
            Signature[] signatures = getSignatures(context, packageName);
            // A null or empty signer list returns null, which every caller treats as the app not
            // being installed.
            if (signatures == null || signatures.length == 0) {
                Logger.debug("Failed to getAppSignature");
                return null;
            }
            // Each signer's bytes are written one after another, so one hash covers the whole
            // signer set rather than a single certificate.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            for (Signature signature : signatures) {
                outputStream.write(signature.toByteArray());
            }
            byte[] cert = outputStream.toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert);
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02X gives two uppercase digits per byte, so the 32-byte SHA-256 digest becomes
                // a 64-character string.
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.debugWithStack(e, "Failed to getAppSignature");
        } catch (IOException e) {
            Logger.debugWithStack(e, "Failed to getAppSignature");
        }

        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * ID アプリの状態チェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    public static IdAppInstallState getIdAppInstallState(@NonNull Context context) {
        // Returned unchanged when getIdAppType finds no recognised signature.
        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;

        IdAppType type = getIdAppType(context);
        if (type == IdAppType.NOT_INSTALLED) {
            return result;
        }

        // Assume the version is sufficient, then downgrade below.
        result = IdAppInstallState.INSTALLED;

        // A failed lookup returns -1, which is below every threshold, so a recognised but
        // unreadable package reports NEEDUPDATE.
        long versionCode = getPackageVersionCode(context, IDAPP_PACKAGE_NAME);
        if (type == IdAppType.PRE_INSTALLED) {
            // Example: 48999 gives NEEDUPDATE and 49000 gives INSTALLED, because the comparison is
            // strict.
            if (versionCode < IDAPP_OIDC_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        } else if (type == IdAppType.CF) {
            // CF builds use a separate, higher numbering range, so they need their own threshold.
            if (versionCode < IDAPP_CF_OIDC_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        }
        return result;
    }

    /**
     * iden用 ID アプリの状態チェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    public static IdAppInstallState getIdAppInstallStateForIden(@NonNull Context context) {
        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;

        IdAppType type = getIdAppType(context);
        if (type == IdAppType.NOT_INSTALLED) {
            return result;
        }

        result = IdAppInstallState.INSTALLED;

        long versionCode = getPackageVersionCode(context, IDAPP_PACKAGE_NAME);
        if (type == IdAppType.PRE_INSTALLED) {
            // Example: 57000 passes here and in getIdAppInstallState, but fails
            // getIdAppInstallStateForTokenAndCheck, which needs 66100.
            if (versionCode < IDAPP_OIDC_IDEN_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        } else if (type == IdAppType.CF) {
            if (versionCode < IDAPP_CF_OIDC_IDEN_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        }
        return result;
    }

    /**
     * トークンログイン用 ID アプリの状態チェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    public static IdAppInstallState getIdAppInstallStateForTokenAndCheck(@NonNull Context context) {
        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;

        IdAppType type = getIdAppType(context);
        if (type == IdAppType.NOT_INSTALLED) {
            return result;
        }

        result = IdAppInstallState.INSTALLED;

        long versionCode = getPackageVersionCode(context, IDAPP_PACKAGE_NAME);
        if (type == IdAppType.PRE_INSTALLED) {
            // Example: a PRE_INSTALLED version of 70000 is INSTALLED here but NEEDUPDATE in
            // getVersionRpCookieIdSettingCheck, which needs 80100.
            if (versionCode < IDAPP_OIDC_TOKEN_AND_CHECK_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        } else if (type == IdAppType.CF) {
            if (versionCode < IDAPP_CF_OIDC_TOKEN_AND_CHECK_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        }
        return result;
    }

    /**
     * 号利用設定「今後表示しない」対応 ID アプリの状態チェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    static IdAppInstallState getIdAppInstallStateWithDontAskAgain(@NonNull Context context) {
        // Entry and exit are logged under TAG with the context and the result.
        Logger.enter(TAG, "getIdAppInstallStateWithDontAskAgain", context);
        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;

        IdAppType type = getIdAppType(context);
        if (type != IdAppType.NOT_INSTALLED) {
            // Starts at NEEDUPDATE and upgrades only when the threshold is met. The outcome
            // matches the downgrade pattern of the other checks, including -1 giving NEEDUPDATE.
            result = IdAppInstallState.NEEDUPDATE;

            long versionCode = getPackageVersionCode(context, IDAPP_PACKAGE_NAME);
            if (type == IdAppType.PRE_INSTALLED) {
                // Inclusive threshold: 82100 gives INSTALLED and 82099 stays NEEDUPDATE.
                if (versionCode >= IDAPP_OIDC_ID_SETTING_DO_NOT_ASK_AGAIN_VERSIONCODE) {
                    result = IdAppInstallState.INSTALLED;
                }
            } else if (type == IdAppType.CF) {
                if (versionCode >= IDAPP_CF_OIDC_ID_SETTING_DO_NOT_ASK_AGAIN_VERSIONCODE) {
                    result = IdAppInstallState.INSTALLED;
                }
            }
        }
        Logger.exit(TAG, "getIdAppInstallStateWithDontAskAgain", null, result);
        return result;
    }

    /**
     * 号利用設定取得（IDApp窓口）用 ID アプリの状態チェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    static IdAppInstallState getVersionRpCookieIdSettingCheck(@NonNull Context context) {
        // Both return paths log the exit with the result.
        Logger.enter(TAG, "getVersionRpCookieIdSettingCheck", null, context);

        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;

        IdAppType type = getIdAppType(context);
        if (type == IdAppType.NOT_INSTALLED) {
            Logger.exit(TAG, "getVersionRpCookieIdSettingCheck", null, result);
            return result;
        }

        result = IdAppInstallState.INSTALLED;

        long versionCode = getPackageVersionCode(context, IDAPP_PACKAGE_NAME);
        if (type == IdAppType.PRE_INSTALLED) {
            // Example: a PRE_INSTALLED version of 80000 gives NEEDUPDATE and 80100 gives
            // INSTALLED.
            if (versionCode < IDAPP_OIDC_ID_SETTING_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        } else if (type == IdAppType.CF) {
            if (versionCode < IDAPP_CF_OIDC_ID_SETTING_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        }
        Logger.exit(TAG, "getVersionRpCookieIdSettingCheck", null, result);
        return result;
    }

    /**
     * トークン認証判定時用 ID アプリの状態チェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    public static IdAppInstallState getVersionStateCheck(@NonNull Context context) {
        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;

        IdAppType type = getIdAppType(context);
        if (type == IdAppType.NOT_INSTALLED) {
            return result;
        }

        result = IdAppInstallState.INSTALLED;

        long versionCode = getPackageVersionCode(context, IDAPP_PACKAGE_NAME);
        if (type == IdAppType.PRE_INSTALLED) {
            // Example: 76100 passes here while still failing the 80100 ID-setting check.
            if (versionCode < IDAPP_OIDC_GETSTATUS_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        } else if (type == IdAppType.CF) {
            if (versionCode < IDAPP_CF_OIDC_GETSTATUS_VERSIONCODE) {
                result = IdAppInstallState.NEEDUPDATE;
            }
        }
        return result;
    }

    /**
     * アプリインストールチェック.
     *
     * @param context コンテキスト
     * @return ID アプリの状態
     */
    public static IdAppInstallState getIdAppInstallStateWithoutOidc(@NonNull Context context) {
        // Only the type decides the result here; the version code is never read, so any recognised
        // build reports INSTALLED.
        IdAppInstallState result = IdAppInstallState.NOT_INSTALLED;
        IdAppType type = getIdAppType(context);
        if (type == IdAppType.NOT_INSTALLED) {
            return result;
        }
        result = IdAppInstallState.INSTALLED;

        return result;
    }
    /** ID アプリの種類を取得 */
    private static IdAppType getIdAppType(@NonNull Context context) {
        IdAppType result;

        // ID アプリの証明書取得
        String signature = getAppSignature(context, IDAPP_PACKAGE_NAME);
        // A null hash covers a missing package, an empty signer list and a digest failure alike.
        if (signature == null) {
            return IdAppType.NOT_INSTALLED;
        }

        /*
         * ID アプリの種類で判定
         */
        if (signature.equalsIgnoreCase(IDAPP_SIGNATURE)) {
            // 事前インストール版
            result = IdAppType.PRE_INSTALLED;
        } else if (signature.equalsIgnoreCase(IDAPP_CF_SIGNATURE)) {
            // フレッツ専用版
            result = IdAppType.CF;
        } else if (signature.equalsIgnoreCase(IDAPP_TEST_SIGNATURE)) {
            // テスト署名の場合は、バージョン名の 3 番目の要素が "3" で始まればフレッツ専用版、
            // それ以外は事前インストール版とみなす。
            String appVersion = getPackageVersionName(context, IDAPP_PACKAGE_NAME);
            // A test-signed package with no version name cannot be typed, so it is reported as not
            // installed.
            if (TextUtils.isEmpty(appVersion)) {
                result = IdAppType.NOT_INSTALLED;
            } else {
                String[] versionParts = appVersion.split("\\.");
                // Example: "1.2" has only two parts and yields NOT_INSTALLED.
                if (versionParts.length < 3) {
                    Logger.debug("Failed to get versionparts");
                    result = IdAppType.NOT_INSTALLED;
                }else if (versionParts[2].startsWith("3")) {
                    result = IdAppType.CF;
                } else {
                    result = IdAppType.PRE_INSTALLED;
                }
            }

        } else {
            // Any other signer hash is treated the same as an absent package.
            result = IdAppType.NOT_INSTALLED;
        }
        return result;
    }
    /** パッケージバージョンコードの取得 */
    public static long getPackageVersionCode(Context context, String packageName) {
        // -1 is the failure sentinel, shared with the catch path below, so callers must treat any
        // negative value as unknown.
        if (TextUtils.isEmpty(packageName) || context == null) {
            return -1;
        }

        try {
            PackageInfo info;
            // From TIRAMISU on, the flags go through the PackageInfoFlags overload; older releases
            // take the int flags.
            if (Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                info = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            }
            long versionCode;
            // From P on, the long code includes the major part; before P, only the int versionCode
            // field exists.
            if (Build.VERSION.SDK_INT >= VERSION_CODES.P) {
                final long longVersionCode = info.getLongVersionCode();
                versionCode = longVersionCode;
            } else {
                final int intVersionCode = info.versionCode;
                versionCode = (long)intVersionCode;
            }
            return versionCode;
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to getPackageVersionCode");
        }
        return -1;
    }

    /** パッケージバージョンネームの取得 */
    public static String getPackageVersionName(Context context, String packageName) {
        // Null is the failure sentinel here. A found package can also report a null versionName,
        // which getIdAppType handles like a failure.
        if (TextUtils.isEmpty(packageName) || context == null) {
            return null;
        }
        try {
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                info = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            }
            return info.versionName;
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to getPackageVersionName");
        }
        return null;
    }

    /**
     * 指定パッケージの署名を取得する
     *
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return 署名の配列（取得できない場合は null）
     */
    @Nullable
    private static Signature[] getSignatures(@NonNull Context context, @NonNull String packageName) {
        Signature[] signatures = null;
        try {
            // From P on, signers come from SigningInfo; older releases use the signatures field.
            if (VERSION.SDK_INT >= VERSION_CODES.P) {
                PackageInfo info;
                if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                    info = context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                } else {
                    info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                }
                if (info != null) {
                    SigningInfo signingInfo = info.signingInfo;
                    if (signingInfo != null) {
                        // Uses the current APK signers rather than the signing history.
                        Signature[] signingCertificateSignatures = signingInfo.getApkContentsSigners();
                        // An empty array is normalised to null, so callers only need a null check.
                        if (signingCertificateSignatures != null && signingCertificateSignatures.length > 0) {
                            signatures = signingCertificateSignatures;
                        }
                    }
                }
            } else {
                // Pre-P path using the older GET_SIGNATURES flag.
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info != null && info.signatures != null && info.signatures.length > 0) {
                    signatures = info.signatures;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Both catches only log, leaving signatures null.
            Logger.debugWithStack(e, "Failed to getSignatures");
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to getSignatures");
        }
        return signatures;
    }

    /**
     * ID アプリインストール.
     *
     * @param context コンテキスト
     * @return ID アプリインストール起動成功可否
     */
    public static boolean installApp(@NonNull Context context) {
        // With no readable hash, the user is sent straight to the market link.
        String signature = getAppSignature(context, IDAPP_PACKAGE_NAME);
        if (signature == null) {
            return startPlayStore(context);
        }
        // ID アプリの種類で判定
        if (signature.equalsIgnoreCase(IDAPP_SIGNATURE)) {
            // 事前インストール版
            return startDetailApplicatrionActivity(context, IDAPP_ID);
        // テスト署名版
        } else if (signature.equalsIgnoreCase(IDAPP_TEST_SIGNATURE)) {
            // The test hash launches the detail screen with the test ID.
            return startDetailApplicatrionActivity(context, IDAPP_TEST_ID);
        } else {
            // The CF hash and any unknown hash both end up at the market link.
            return startPlayStore(context);
        }
    }

    /** 詳細アプリアクティビティをスキーム起動する. */
    private static boolean startDetailApplicatrionActivity(@NonNull Context context, @NonNull String idappType) {
        // Stays false unless startActivity returns normally.
        boolean result = false;

        try {
            String permitId = idappType;

            String scheme;
            // Throws when the DAM version cannot be read; control then jumps to the catch, no
            // launch is attempted and the method returns false.
            if (canStartDetailApplicatrionActivity(context)) {
                scheme = SCHEME_DAM;
            } else {
                scheme = SCHEME_STORE;
            }

            // The URI is the scheme, then the launch query, then the ID as the cId value.
            String url = scheme + FOR_START_DETAIL_APP_ACTIVITY_URL + permitId;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the launch succeed when the context is not an Activity; without it
            // such a start throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to startDetailApplicatrionActivity");
        }

        return result;
    }

    /**
     * application manager にて、詳細アプリアクティビティが開始可能かどうかの判定
     * @return true: 開始可能であることを示す
     */
    private static boolean canStartDetailApplicatrionActivity(@NonNull Context context) throws Exception{

        // -1 from getPackageVersionCode means the DAM package is absent or unreadable.
        long damVersionCode = getPackageVersionCode(context, DAM_PACAKAGE_NAME);
        if (damVersionCode < 0) {
            throw  new Exception("Failed to check version code.");
        }

        // DAM versionCode チェック
        return (damVersionCode >= CAN_START_DETAIL_APP_ACTIVITY_VERSIONCODE);
    }

    /**
     * Opens the ID app's market listing and returns whether the intent was started.
     */
    private static boolean startPlayStore(Context context) {
        boolean result = false;

        try {
            // If no activity handles the market: URI, startActivity throws; that is caught below
            // and the method returns false.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
            result = true;
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to startPlayStore");
        }

        return result;
    }
}
