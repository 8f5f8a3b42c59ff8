/*
 * Collects phone and code, rejects blank fields locally, then calls the login API on IO inside the
 * activity's lifecycle scope. On success it stores the user the same way the one-key path in
 * LoginHelper does, sets the result code and finishes. Otherwise it shows the server message, or a
 * default toast when the message is null or empty, and stays open for another try.
 */
package com.prirovio.fundesktopcomponent.homepage.login.view

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityCodeLoginBinding
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.util.Constant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 手机号 + 验证码登录；成功后缓存用户并以结果码 [RESULT_LOGIN_SUCCESS] 关闭 */
class CodeLoginDialogActivity : BaseActivity() {

    companion object {
        /**
         * Result code the caller receives after a successful login. Closing through closeIv
         * finishes without setting a result, so the caller gets the activity default.
         */
        const val RESULT_LOGIN_SUCCESS = 1100
    }

    private lateinit var binding: ActivityCodeLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCodeLoginBinding.inflate(mLayoutInflater)
        setContentView(binding.root)
        binding.closeIv.setOnClickListener { finish() }
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        // Both fields are trimmed, so input that is only whitespace counts as empty and triggers
        // the matching toast.
        val mobile = binding.etPhone.text.toString().trim()
        val code = binding.etCode.text.toString().trim()
        if (mobile.isEmpty()) {
            toast("请输入手机号")
            return
        }
        if (code.isEmpty()) {
            toast("请输入验证码")
            return
        }
        // The button stays disabled while the request runs, so repeated taps cannot start parallel
        // logins. It is enabled again after any response, before the result is checked.
        binding.btnLogin.isEnabled = false
        showLoadingDialog("登录中...")
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { HomePageDataSource.login(mobile, code) }
            dismissLoadingDialog()
            binding.btnLogin.isEnabled = true
            val userInfo = result.result
            if (result.success && userInfo != null) {
                UserInfoCache.saveCache(this@CodeLoginDialogActivity, userInfo)
                Constant.uid = userInfo.userId.orEmpty()
                setResult(RESULT_LOGIN_SUCCESS)
                finish()
            } else {
                toast(result.message?.takeIf { it.isNotEmpty() } ?: "登录失败")
            }
        }
    }
}
