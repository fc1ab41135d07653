package com.ss.baselib.feature.dialog.rate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ss.baselib.R;
import com.ss.baselib.auth.MobileEncryptor;
import com.ss.baselib.base.listener.RateDialogListener;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.retrofit.service.StatService;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.PackageUtil;
import com.ss.baselib.base.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Five stars. Five goes to the Play Store page and asks no more; fewer opens a "what did you
 * dislike" list whose answers go to rest/v1/unlike_feedback. Each show is counted and timed for
 * RateDialogHelper's rules; the listener hears once whether the user rated.
 */
public class RateDialog extends Dialog {
    private static final int[] STAR_IDS = {R.id.rate_confirm_start1, R.id.rate_confirm_start2,
            R.id.rate_confirm_start3, R.id.rate_confirm_start4, R.id.rate_confirm_start5};
    static final String[] DISLIKE_REASONS = {"dont_want_pay", "price_expensive", "result_not_good", "feature_boring", "other"};

    private final RateDialogListener listener;

    public RateDialog(Context context, RateDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_guide);
        for (int i = 0; i < STAR_IDS.length; i++) {
            final int stars = i + 1;
            findViewById(STAR_IDS[i]).setOnClickListener(v -> onRate(stars));
        }
        setOnCancelListener(d -> finish(false));
    }

    @Override
    public void show() {
        super.show();
        SharedPreferencesDataManager sp = SharedPreferencesDataManager.getInstance();
        sp.putInt("key_rate_show_times", sp.getInt("key_rate_show_times", 0) + 1);
        sp.putLong("key_rate_pre_show_time", System.currentTimeMillis());
    }

    void onRate(int stars) {
        for (int i = 0; i < STAR_IDS.length; i++) {
            ((ImageView) findViewById(STAR_IDS[i])).setImageResource(i < stars ? R.drawable.rate_guide_star_select : R.drawable.rate_guide_star_unselect);
        }
        dismiss();
        if (stars == STAR_IDS.length) {
            SharedPreferencesDataManager.getInstance().putBoolean("key_rate_should_show", false);
            if (PackageUtil.isExistGoogleMarket(getContext())) {
                AppUtils.goToGooglePlay();
            } else {
                Toast.makeText(getContext(), R.string.no_googlemarket_tip, Toast.LENGTH_SHORT).show();
            }
            finish(true);
        } else {
            showDislikeDialog();
        }
    }

    private void showDislikeDialog() {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dlg_dislike_custom);
        LinearLayout list = dialog.findViewById(R.id.lv_dislike_custom);
        for (String reason : DISLIKE_REASONS) {
            CheckBox box = new CheckBox(getContext());
            box.setText(reason.replace('_', ' '));
            list.addView(box);
        }
        dialog.findViewById(R.id.right_btn).setOnClickListener(v -> {
            boolean[] checked = new boolean[DISLIKE_REASONS.length];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = ((CheckBox) list.getChildAt(i)).isChecked();
            }
            sendDislike(checked);
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> finish(false));
        dialog.show();
    }

    private void sendDislike(boolean[] c) {
        BaseRetrofit.getStatisticsRetrofit().create(StatService.class)
                .feedbackFromRate(MobileEncryptor.getEncryptedMobile(), c[0], c[1], c[2], c[3], c[4])
                .enqueue(new Callback<ResponseDTO>() {
                    @Override
                    public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseDTO> call, Throwable t) {
                    }
                });
    }

    private boolean finished;

    private void finish(boolean rated) {
        if (!finished && listener != null) {
            listener.finish(rated);
        }
        finished = true;
    }
}
