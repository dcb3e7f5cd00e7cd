/*
 * Keeps a set of records keyed by ID, each holding an OTP string, an auth-state string and a key
 * alias, in a private SharedPreferences store as a count plus flat indexed keys. Every public
 * operation loads the whole store into a fresh map through read(), works on that map, and, when it
 * changes data, rewrites everything through write(). The changing methods hold the reentrant lock
 * across the read and the write, so other lock holders on this instance cannot interleave with
 * them. getInstance hands out one shared instance while a caller still refers to it. getNewAlias
 * picks the first of a fixed list of key aliases that no stored record uses.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * RpCookieMultiデータを保持するタプルを管理するクラスです。
 */
public class RpCookieMultiManager {
    private static final String TAG = "RpCookieMultiManager";

    /**
     * インスタンスのweak参照を保持します。
     */
    private static final AtomicReference<WeakReference<RpCookieMultiManager>> INSTANCE_REF = new AtomicReference<>(
            new WeakReference<RpCookieMultiManager>(null));

    /*
     * メンバー定数。
     */
    private static final String STORE_NAME = "dac_inf"; // 永続化ストアの名称
    /**
     * Holds the record count, which bounds how many indexed slots read() visits.
     */
    private static final String KEY_NUMBER = "rp_cookie_multi_number";
    /**
     * This and the next three prefixes get the zero-based slot index appended, so slot 2's ID is
     * stored under this prefix followed by 2. read() and write() must build keys the same way.
     */
    private static final String KEY_ID = "rp_cookie_multi_id_";
    private static final String KEY_RP_OTP = "rp_cookie_multi_rp_otp_";
    private static final String KEY_RP_AUTH_STATE = "rp_cookie_multi_rp_auth_state_";
    private static final String KEY_ALIAS = "rp_cookie_multi_alias_";

    /**
     * KeyStoreのエイリアス一覧を保持します。
     */
    private static final String[] KEY_STORE_ALIAS_LIST = {
            "dac_jwt_rsa_key_alias_multi_1",
            "dac_jwt_rsa_key_alias_multi_2",
            "dac_jwt_rsa_key_alias_multi_3",
            "dac_jwt_rsa_key_alias_multi_4",
            "dac_jwt_rsa_key_alias_multi_5",
            "dac_jwt_rsa_key_alias_multi_6",
            "dac_jwt_rsa_key_alias_multi_7",
            "dac_jwt_rsa_key_alias_multi_8",
            "dac_jwt_rsa_key_alias_multi_9",
            "dac_jwt_rsa_key_alias_multi_10",
            "dac_jwt_rsa_key_alias_multi_11",
            "dac_jwt_rsa_key_alias_multi_12",
            "dac_jwt_rsa_key_alias_multi_13",
            "dac_jwt_rsa_key_alias_multi_14",
            "dac_jwt_rsa_key_alias_multi_15",
            "dac_jwt_rsa_key_alias_multi_16",
            "dac_jwt_rsa_key_alias_multi_17",
            "dac_jwt_rsa_key_alias_multi_18",
            "dac_jwt_rsa_key_alias_multi_19",
            "dac_jwt_rsa_key_alias_multi_20",
            "dac_jwt_rsa_key_alias_multi_21"
    };

    /*
     * メンバー変数。
     */
    /**
     * 永続化ストアへアクセスするためのSharedPreferencesです。
     */
    private final SharedPreferences mPrefs;

    /**
     * 永続化ストアを操作する際のロックです。
     */
    private final ReentrantLock mPrefsLock;

    /**
     * RpCookieMultiManagerへのアクセスEntryPointです。
     * @param context コンテキストが必要な場合に設定します
     * @return インスタンスを返します。
     */
    public static RpCookieMultiManager getInstance(Context context) {
        // Locking on the reference holder stops two callers from both seeing no instance and each
        // creating one.
        synchronized (INSTANCE_REF) {
            // The weak target is cleared once no caller holds the manager and it has been
            // garbage-collected, and a new instance is then built here.
            RpCookieMultiManager instance = INSTANCE_REF.get().get();
            if (instance == null) {
                // The application context is kept so that the shared instance does not hold on to
                // the caller's Activity.
                instance = new RpCookieMultiManager(context.getApplicationContext());
                INSTANCE_REF.set(new WeakReference<>(instance));
            }
            return instance;
        }
    }

    /**
     * コンストラクタです。
     * @param context コンテキスト
     */
    private RpCookieMultiManager(Context context) {
        Logger.construct(TAG, Utils.getMethodName(), this);
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // The lock is reentrant because the public changing methods take it and then call read()
        // and write(), which take it again on the same thread.
        mPrefsLock = new ReentrantLock();
    }

    /**
     * ColumnTupleの値を読み込みます。
     * 内部で保持する情報は、docomoIDをキーとする {@link RpCookieMultiData} のMapです。
     * 本メソッドは本クラス内のどのメソッドが呼出されたとしても、同一のMapオブジェクトを返す事はありません。
     * @return mPrefsに保持されたRpCookieMultiデータ
     */
    private Map<String, RpCookieMultiData> read() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        // A new map is built on every call, so callers can change it freely without affecting
        // stored data until they pass it to write().
        Map<String, RpCookieMultiData> result = new HashMap<>();

        mPrefsLock.lock();
        try {
            // 保存されたデータ数を取得
            int num = mPrefs.getInt(KEY_NUMBER, 0);

            // A missing or zero count gives an empty map. Slots at or above the count are never
            // looked at, even if old keys remain there.
            for (int i = 0; i < num; i++) {
                String key = KEY_ID + i;
                String id = mPrefs.getString(key, "");
                // A slot without an ID is dropped from the result. The next write() then compacts
                // it away.
                if (TextUtils.isEmpty(id)) {
                    // 不正なキーを持つデータは無視する。
                    continue;
                }
                key = KEY_RP_OTP + i;
                String rpOtp = mPrefs.getString(key, "");
                key = KEY_RP_AUTH_STATE + i;
                String authState = mPrefs.getString(key, "");
                key = KEY_ALIAS + i;
                String alias = mPrefs.getString(key, "");

                // 必要なデータがそろっていなければ、スキップ。
                if (TextUtils.isEmpty(rpOtp) ||TextUtils.isEmpty(authState) || TextUtils.isEmpty(alias)) {
                    // A record missing any field is also left out, so it disappears from storage
                    // on the next write().
                    continue;
                }
                RpCookieMultiData data = new RpCookieMultiData(rpOtp, authState, alias);

                // If two slots carry the same ID, the later slot overwrites the earlier one in the
                // map.
                result.put(id, data);
            }
        } finally {
            mPrefsLock.unlock();
        }

        Logger.exit(TAG, Utils.getMethodName(), this);
        return result;
    }
    /**
     * ColumnTupleの値を読み込み件数を取得します。
     * @return mPrefsに保持されたRpCookieMultiデータの数
     */
    private int readNumber() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        int result;

        // This returns the stored count as it is. It can exceed read().size() when some slots are
        // skipped as incomplete or duplicated.
        mPrefsLock.lock();
        try {
            // 保存されたデータ数を取得
            result = mPrefs.getInt(KEY_NUMBER, 0);
        } finally {
            mPrefsLock.unlock();
        }

        Logger.exit(TAG, Utils.getMethodName(), this, result);
        return result;
    }


    /**
     * ColumnTupleの値を書き込みます。
     * @param datalist 書き込むDaccountIdのマップ
     */
    private void write(Map<String, RpCookieMultiData> datalist) {
        Logger.enter(TAG, Utils.getMethodName(), this);

        mPrefsLock.lock();
        try {
            SharedPreferences.Editor edit = mPrefs.edit();

            int index = 0;
            // Slots are renumbered from 0 to size minus 1 in the map's iteration order, so a
            // record's index can change on every write. Slots left over from a larger earlier
            // count stay in storage but are ignored.
            edit.putInt(KEY_NUMBER, datalist.size());
            for (Map.Entry<String, RpCookieMultiData> data : datalist.entrySet()) {
                String id = data.getKey();
                RpCookieMultiData datum = data.getValue();
                String key = KEY_ID + index;
                edit.putString(key, id);
                key = KEY_RP_OTP + index;
                edit.putString(key, datum.getRpOtp());
                key = KEY_RP_AUTH_STATE + index;
                edit.putString(key, datum.getRpAuthState());
                key = KEY_ALIAS + index;
                edit.putString(key, datum.getAlias());
                index++;
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            edit.apply();
        } finally {
            mPrefsLock.unlock();
        }
        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * 指定したdocomoIDのDaccountIdデータを削除します。
     * IDが空の場合は何もしません。
     * @param id 削除するDaccountIdのID
     * @return 削除したデータ。削除対象が無い場合はnullを返します。
     */
    public RpCookieMultiData deleteDaccountIdData(String id) {
        Logger.enter(TAG, Utils.getMethodName(), this, id);
        RpCookieMultiData result = null;
        // An empty or null ID returns null and writes nothing.
        if (!TextUtils.isEmpty(id)) {
            // The lock is held from read to write, so the removal applies to the state that was
            // just read.
            mPrefsLock.lock();
            try {
                Map<String, RpCookieMultiData> datalist= read();
                result = datalist.remove(id);
                // The store is rewritten even when the ID was absent. This also compacts away any
                // slots that read() skipped.
                write(datalist);
            } finally {
                mPrefsLock.unlock();
            }
        }
        Logger.exit(TAG, Utils.getMethodName(), this);
        return result;
    }

    /**
     * Rpcookie情報の件数を取得します。
     * @return 保持しているRpcookie情報の数
     */
    public int getCount() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        int result;
        // The raw stored count is returned, without filtering incomplete records.
        result = readNumber();
        Logger.exit(TAG, Utils.getMethodName(), this, result);
        return result;
    }

    /**
     * idをキーに該当するRpCookieMultiDataを返します。
     * @param id 検索値となるID
     * @return 該当するRpCookieMultiData、無い場合はnull。
     */
    public RpCookieMultiData getDaccountIdData(String id) {
        Logger.enter(TAG, Utils.getMethodName(), this, id);
        RpCookieMultiData result = null;
        if (!TextUtils.isEmpty(id)) {
            // Each lookup re-reads the whole store. It gives null when the ID has no complete
            // record.
            result = read().get(id);
        }
        Logger.exit(TAG, Utils.getMethodName(), this);
        return result;
    }

    /**
     * 保持している数だけ、docomoIDを取得します。
     * @return docomoIDのリスト docomoIDがない場合、サイズ0のリスト
     */
    public List<String> getDocomoIdList() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        // The order follows HashMap iteration, not insertion or slot order.
        List<String> result = new ArrayList<>();

        Set<Map.Entry<String, RpCookieMultiData>> dataSet
                = read().entrySet();
        for (Map.Entry<String, RpCookieMultiData> data : dataSet) {
            result.add(data.getKey());
        }
        Logger.exit(TAG, Utils.getMethodName(), this, result);
        return result;
    }

    /**
     * 登録されていないAliasを取得します。
     * 対象となるAliasが無い場合、""を返します。
     * @param logoutAlias ログアウトされたIDのAlias
     * @return 未使用のAlias
     */
    public String getNewAlias(String logoutAlias) {
        Logger.enter(TAG, Utils.getMethodName(), this, logoutAlias);
        Map<String, RpCookieMultiData> data = read();

        // 現在使用しているAliasを取得
        ArrayList<String> currentUse = new ArrayList<>();
        Set<Map.Entry<String, RpCookieMultiData>> dataSet
                = data.entrySet();
        for (Map.Entry<String, RpCookieMultiData> datum : dataSet) {
            String alias = datum.getValue().getAlias();
            currentUse.add(alias);
        }

        // 指定されたAliasも使用中として扱う。
        if (!TextUtils.isEmpty(logoutAlias)) {
            // The logged-out alias counts as in use, so it is not handed out again right away,
            // even though no record holds it.
            currentUse.add(logoutAlias);
        }

        // KEYSTORE上のAliasリストを順番に検索し、未使用のAliasを選択。
        String result = "";
        // The list is scanned in array order, so the lowest-numbered free alias wins. For example,
        // if records use _1 and _2 and the logout alias is _3, the result is _4. If all 21 are
        // taken, the result stays "".
        for (String ksAlias : KEY_STORE_ALIAS_LIST) {
            if (!currentUse.contains(ksAlias)) {
                // 未使用のAliasのため
                result = ksAlias;
                break;
            }
        }
        Logger.exit(TAG, Utils.getMethodName(), this, result);
        return result;
    }

    /**
     * dのIDのCookieをリフレッシュします。
     * @param id docomoID
     * @param data  Cookie情報
     */
    public void refreshData(String id, RpCookieMultiData data) {
        Logger.enter(TAG, Utils.getMethodName(), this, id);
        // A null record, or any empty ID or field, leaves the store untouched, so read() never has
        // to drop a record written here.
        if (!TextUtils.isEmpty(id)
                && data != null
                && !TextUtils.isEmpty(data.getRpOtp())
                && !TextUtils.isEmpty(data.getRpAuthState())
                && !TextUtils.isEmpty(data.getAlias())) {
            mPrefsLock.lock();
            try {
                Map<String, RpCookieMultiData> dataMap = read();
                // Together with the put this replaces the existing entry, so each ID keeps at most
                // one record.
                dataMap.remove(id);
                dataMap.put(id, data);
                write(dataMap);
            } finally {
                mPrefsLock.unlock();
            }
        }
        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * docomoIDをキーとするデータベースに対して1Record分の情報を追加します。
     * すべて有効な場合のみ登録処理を行います。
     *
     * 但し、既に存在するdocomo IDと同じIDを指定した場合、既存の物を削除してから登録するため、1ID1Cookie仕様を保つことが出来ます。
     * @param docomoId docomoID
     * @param rpOtp rpOtp
     * @param authState authState
     * @param alias  KeyStoreのAlias
     */
    public void setDaccountIdData(String docomoId, String rpOtp, String authState, String alias) {
        Logger.enter(TAG, Utils.getMethodName(), this, docomoId, rpOtp, authState, alias);
        // Nothing is stored unless all four values are non-empty, matching the completeness check
        // in read().
        if (!TextUtils.isEmpty(docomoId)
                && !TextUtils.isEmpty(rpOtp)
                && !TextUtils.isEmpty(authState)
                && !TextUtils.isEmpty(alias)) {
            mPrefsLock.lock();
            try {
                Map<String, RpCookieMultiData> datalist= read();
                // Any previous record for this ID is replaced, so each ID keeps one record.
                datalist.remove(docomoId);
                datalist.put(docomoId, new RpCookieMultiData(rpOtp, authState, alias));
                write(datalist);
            } finally {
                mPrefsLock.unlock();
            }
        }
        Logger.exit(TAG, Utils.getMethodName(), this);
    }

}
