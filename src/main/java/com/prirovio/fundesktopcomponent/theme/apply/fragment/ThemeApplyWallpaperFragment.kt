/*
 * Shows the wallpapers of the host's theme in a two-column grid and turns a tap on one into either
 * a detail screen or a set-wallpaper dialog. A tap first logs a click event. Items with
 * functionType 2 to 8 then go straight to WallpaperDetailActivity. All other items are stored in
 * pendingWallpaper and pass a login check, then a membership check when userRange is 2. When login
 * is needed, the flow resumes in loginResultLauncher, which rereads pendingWallpaper and decides
 * membership from the cached memberStatus instead of the helper lookup. The click event and the
 * success event carry the same JSON, built from themeBean and the tapped wallpaper.
 */
package com.prirovio.fundesktopcomponent.theme.apply.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.base.SourceFeature
import com.prirovio.fundesktopcomponent.databinding.FragmentThemeApplyWallpaperBinding
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.homepage.login.helper.LoginHelper
import com.prirovio.fundesktopcomponent.homepage.login.helper.UserInfoMemberShipHelper
import com.prirovio.fundesktopcomponent.mine.OpenVipTypeHelper
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyActivity
import com.prirovio.fundesktopcomponent.theme.apply.adapter.ThemeApplyWallpaperAdapter
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.wallpaper.WallpaperDetailActivity
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import com.prirovio.fundesktopcomponent.widget.SelectWallpaperTypeDialog

import org.json.JSONObject

/**
 * 主题应用页壁纸 Fragment。
 *
 * 当前页面读取 [ThemeApplyActivity] 提供的 [ThemeBean]，并把其中的 wallpaperList
 * 渲染为两列壁纸网格。点击某张壁纸后，依次处理登录、会员校验、开通会员跳转和
 * 设置壁纸逻辑。
 */
class ThemeApplyWallpaperFragment : BaseFragment() {

    companion object {
        private const val TAG = "ThemeApplyWallpaperFragment"
    }

    /** ViewBinding 的可空持有者，视图销毁时必须置空，避免 Fragment 持有过期视图引用。 */
    private var _binding: FragmentThemeApplyWallpaperBinding? = null

    /** 当前页面可见的 View Binding，仅在 Fragment 视图存活期间允许访问。 */
    private val binding get() = _binding!!

    /** 当前用户已选择但登录完成后尚未处理的壁纸，登录成功后继续对这张壁纸做下一步处理。 */
    private var pendingWallpaper: WallpaperBean? = null

    /** 宿主 ThemeApplyActivity 提供的主题详情。 */
    private var themeBean: ThemeBean? = null

    /**
     * 登录页回调。登录成功（结果码 1100）后继续完成会员校验与设置壁纸逻辑。
     */
    private val loginResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 1100) {
                // Only result code 1100 reaches this point, and any other result leaves
                // pendingWallpaper set and does nothing. A null pendingWallpaper also ends the
                // callback here.
                val wallpaper = pendingWallpaper ?: return@registerForActivityResult
                val cache = UserInfoCache.getCache(requireContext())
                // A null cache, or one whose memberStatus is not 2, counts as non-member, so a
                // userRange 2 wallpaper goes to the membership page. Any other userRange goes
                // straight to the dialog.
                if (wallpaper.userRange == 2 && cache?.memberStatus != 2) {
                    jumpToVipOpenActivity()
                } else {
                    showSetWallpaperDialog(wallpaper)
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the Fragment attaches the returned root itself; binding is
        // valid from here until onDestroyView.
        _binding = FragmentThemeApplyWallpaperBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once here and kept for wallpaperDetailsJson. If the host is not ThemeApplyActivity,
        // themeBean stays null and the grid is empty.
        themeBean = (activity as? ThemeApplyActivity)?.themeBean
        val wallpaperList = themeBean?.wallpaperList ?: emptyList()

        binding.rvWallpaper.layoutManager = GridLayoutManager(requireContext(), 2)
        // The adapter holds a reference to applyWallpaper, so every item tap enters the flow
        // below.
        binding.rvWallpaper.adapter = ThemeApplyWallpaperAdapter(wallpaperList, ::applyWallpaper)

        // 空列表时隐藏提示语。
        binding.tvTip.visibility = if (wallpaperList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 点击壁纸后的设置壁纸流程：上报点击埋点，功能类壁纸进入详情页，
     * 其余壁纸先校验登录和会员，再弹出设置壁纸弹窗。
     */
    private fun applyWallpaper(wallpaperBean: WallpaperBean) {
        // Logged before any branching, so every tap is recorded, including functionType items that
        // skip login.
        insertCodeClickEvent(
            requireContext(),
            this,
            "click_theme_set_wallpaper",
            wallpaperDetailsJson(wallpaperBean).toString(),
            "点击主题设置壁纸",
            "ThemeApplyWallpaperFragment",
            "ThemeApplyWallpaperFragment"
        )

        // functionType 为 2~8 的壁纸直接打开壁纸详情页，不走登录和会员校验。
        when (wallpaperBean.functionType) {
            // These items neither set pendingWallpaper nor check login or membership.
            2, 3, 4, 5, 6, 7, 8 -> {
                openWallpaperDetail(wallpaperBean)
                return
            }
        }

        // Stored before the login check so that loginResultLauncher can pick it up when the login
        // screen returns.
        pendingWallpaper = wallpaperBean
        // A missing user cache is treated as logged out, and the rest of the flow then waits for
        // the login result.
        if (UserInfoCache.getCache(requireContext()) == null) {
            startLogin(wallpaperBean)
            return
        }

        if (wallpaperBean.userRange == 2) {
            // The membership answer arrives through the callback, which picks the dialog or the
            // membership page. Unlike the login callback, this path asks the helper instead of
            // reading memberStatus from the cache.
            UserInfoMemberShipHelper(lifecycleScope).getMemberShip(
                requireContext(),
                object : UserInfoMemberShipHelper.MemberShipCallback {
                    override fun isVip(isVip: Boolean) {
                        if (isVip) {
                            showSetWallpaperDialog(wallpaperBean)
                        } else {
                            jumpToVipOpenActivity()
                        }
                    }
                }
            )
        } else {
            showSetWallpaperDialog(wallpaperBean)
        }
    }

    /** 复用登录模块拉起一键登录页，登录完成后由结果回调继续完成会员校验与设置壁纸动作。 */
    private fun startLogin(wallpaperBean: WallpaperBean) {
        LoginHelper(lifecycleScope).startOneKeyLogin(
            requireContext(),
            "主题应用页",
            object : LoginHelper.LoginCallback {
                override fun startLoginActivity(intent: Intent) {
                    pendingWallpaper = wallpaperBean
                    // Launching through the registered launcher is what routes the result back to
                    // loginResultLauncher.
                    loginResultLauncher.launch(intent)
                }
            }
        )
    }

    /** 拉起开通会员流程。 */
    private fun jumpToVipOpenActivity() {
        // With no attached activity, the membership page is not opened.
        val activity = activity ?: return
        OpenVipTypeHelper(lifecycleScope).jumpToOpenVipActivity(
            activity,
            SourceFeature.VIP_WALLPAPER.value,
            object : OpenVipTypeHelper.OnOpenVipCallBack {
                override fun onOpenVip(intent: Intent) {
                    activity.startActivity(intent)
                }
            }
        )
    }

    /** 打开壁纸详情页，定位到当前点击的壁纸。 */
    private fun openWallpaperDetail(wallpaperBean: WallpaperBean) {
        // Reads the list again from the host instead of using the stored themeBean.
        val currentWallpaperList = (activity as? ThemeApplyActivity)?.themeBean?.wallpaperList
            ?: emptyList<WallpaperBean>()
        // When the host list is empty, the detail page still receives the tapped wallpaper as a
        // one-item list.
        val displayWallpaperList = if (currentWallpaperList.isEmpty()) {
            arrayListOf(wallpaperBean)
        } else {
            ArrayList(currentWallpaperList)
        }
        // Matched by id. For a list [a, b, c] and a tap on c the position is 2. An id not in the
        // list gives -1, which coerceAtLeast turns into 0.
        val currentPosition = displayWallpaperList
            .indexOfFirst { it.id == wallpaperBean.id }
            .coerceAtLeast(0)

        startActivity(
            Intent(requireContext(), WallpaperDetailActivity::class.java)
                .putExtra("isHomePage", false)
                .putExtra("currentPosition", currentPosition)
                .putParcelableArrayListExtra(
                    "currentWallpaperList",
                    displayWallpaperList
                )
        )
    }

    /** 展示设置壁纸弹窗，设置成功后上报埋点。 */
    private fun showSetWallpaperDialog(wallpaperBean: WallpaperBean) {
        // No dialog is built once the Fragment is detached.
        val activity = activity ?: return
        val dialog = SelectWallpaperTypeDialog(
            activity,
            activity,
            lifecycleScope,
            wallpaperBean
        )
        dialog.setListener(object : SelectWallpaperTypeDialog.OnSetWallpaperListener {
            override fun onSetWallpaperSuccess(type: String) {
                // Fired only from the dialog's success callback, and the type argument is not
                // included in the payload.
                insertCodeClickEvent(
                    activity,
                    this,
                    "theme_set_wallpaper_success",
                    wallpaperDetailsJson(wallpaperBean).toString(),
                    "主题设置壁纸成功",
                    "ThemeApplyWallpaperFragment",
                    "ThemeApplyWallpaperFragment"
                )
            }
        })

        // resType 4 goes through showXiaomiTipDialog with argument 2, and resType 3 shows the
        // dialog directly. Any other value only shows a toast, with no dialog.
        when {
            wallpaperBean.resType == 4 -> {
                dialog.showXiaomiTipDialog(activity, 2, wallpaperBean, lifecycleScope)
            }

            wallpaperBean.resType == 3 -> {
                dialog.show()
            }

            else -> {
                toast("壁纸类型不存在")
            }
        }
    }

    /** 生成壁纸点击/设置成功事件需要上报的壁纸信息。 */
    private fun wallpaperDetailsJson(wallpaperBean: WallpaperBean): JSONObject {
        return try {
            JSONObject().apply {
                // With org.json, putting a null value removes the key, so a null themeBean leaves
                // resId and themeName out of the payload.
                put("resId", themeBean?.id)
                put("themeName", themeBean?.name)
                // resType 3 gets one label, and every other value, including 4, gets the other.
                put("wallpaperType", if (wallpaperBean.resType == 3) "静态" else "动态")
                put("wallpaperId", wallpaperBean.id)
            }
        } catch (_: Exception) {
            // If building fails, an empty object is reported instead of throwing from the click
            // handler.
            JSONObject()
        }
    }

    /** View 生命周期结束时释放 binding。 */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super, so any binding access after this point throws.
        _binding = null
    }
}
