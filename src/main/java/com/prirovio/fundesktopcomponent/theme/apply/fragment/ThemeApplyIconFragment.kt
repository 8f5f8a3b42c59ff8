/*
 * Shows the host ThemeApplyActivity's theme icons in a four-column grid, lets the user select
 * several, and adds them to the home screen as pinned shortcuts. Every install first passes a
 * gate. Without a cached user it starts one-key login, and falls back to the code-login screen
 * through loginResultLauncher. When the theme or any selected icon has userRange 2, it also needs
 * a membership check before pinSelectedIcons runs. ThemeIconShortcutInstaller does the pinning,
 * and its completion callback reloads the added marks from ThemeIconAddedStore, while adapter
 * selection changes drive refreshSelectBar.
 */
package com.prirovio.fundesktopcomponent.theme.apply.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.prirovio.fundesktopcomponent.api.BaseResult
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.base.SourceFeature
import com.prirovio.fundesktopcomponent.databinding.FragmentThemeApplyIconBinding
import com.prirovio.fundesktopcomponent.deskComponent.bean.checkShortcutPremission_XiaoMi
import com.prirovio.fundesktopcomponent.deskComponent.bean.deviceManufacturer
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.homepage.login.helper.LoginHelper
import com.prirovio.fundesktopcomponent.homepage.login.helper.UserInfoMemberShipHelper
import com.prirovio.fundesktopcomponent.homepage.login.view.CodeLoginDialogActivity
import com.prirovio.fundesktopcomponent.mine.OpenVipTypeHelper
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyActivity
import com.prirovio.fundesktopcomponent.theme.apply.adapter.ThemeApplyIconAdapter
import com.prirovio.fundesktopcomponent.theme.apply.shortcut.ThemeIconAddedStore
import com.prirovio.fundesktopcomponent.theme.apply.shortcut.ThemeIconShortcutInstaller
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.theme.bean.ThemeIconBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.SkinTeachVideo
import com.prirovio.fundesktopcomponent.widget.ExplainTipDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 主题应用页 - Icon Tab
 *
 * 展示主题图标网格，支持批量选择并添加到桌面。
 */
class ThemeApplyIconFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws outside that window, so any
     * callback that touches views must run only while the view exists.
     */
    private var _binding: FragmentThemeApplyIconBinding? = null
    private val binding get() = _binding!!

    /**
     * Null before onViewCreated and after onDestroyView, which is why refreshAddedState and
     * refreshSelectBar return early on null.
     */
    private var iconAdapter: ThemeApplyIconAdapter? = null

    /**
     * Read from the host in onViewCreated and used only for the analytics JSON; needVip and
     * refreshAddedState read the activity's themeBean again each time.
     */
    private var themeBean: ThemeBean? = null

    /**
     * 验证码登录回调：登录成功后继续安装当前选中的图标
     */
    private val loginResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 1100) {
                // The selection is read from the adapter when the result arrives; an empty
                // selection, or an adapter already cleared with the view, ends the flow with no
                // message.
                val selected = iconAdapter?.getSelectedIcons().orEmpty()
                if (selected.isEmpty()) return@registerForActivityResult
                // 重新读缓存判断是否 VIP
                val cache = UserInfoCache.getCache(requireContext())
                // When needVip is true, a null cache or any memberStatus other than 2 goes to the
                // VIP page instead of installing.
                if (needVip(selected) && cache?.memberStatus != 2) {
                    // 非 VIP，跳转开通页
                    jumpToVipOpenActivity()
                    return@registerForActivityResult
                }
                pinSelectedIcons(selected)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        _binding = FragmentThemeApplyIconBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any other host casts to null, giving an empty grid with the select, bottom and fade bars
        // hidden.
        themeBean = (activity as? ThemeApplyActivity)?.themeBean
        val iconList = themeBean?.iconList ?: emptyList()

        // 网格适配器：选择变化时刷新选择栏
        val adapter = ThemeApplyIconAdapter(iconList) { refreshSelectBar() }
        iconAdapter = adapter

        binding.rvIcon.layoutManager = GridLayoutManager(requireContext(), 4)
        // Turns off item animations when grid items are updated.
        binding.rvIcon.itemAnimator = null
        binding.rvIcon.adapter = adapter

        // Added ids are loaded before the first bar refresh, so the added count starts correct.
        refreshAddedState()
        refreshSelectBar()

        // 全选 / 取消全选由同一个按钮切换
        binding.tvSelectAction.setOnClickListener {
            if (adapter.isAllSelected()) adapter.clearSelect() else adapter.selectAll()
        }

        // 底部按钮一律走 VIP/登录校验 → 系统 pinned shortcut
        binding.btnInstallIcons.setOnClickListener { startInstallIcons() }

        binding.tvIconHelp.setOnClickListener { showIconInstallTutorial() }

        // iconList 为空时隐藏选择栏和底部栏
        val empty = iconList.isEmpty()
        binding.selectBar.visibility = if (empty) View.GONE else View.VISIBLE
        binding.bottomLayout.visibility = if (empty) View.GONE else View.VISIBLE
        binding.bottomFade.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /**
     * 生成多个 iconCodeName 的埋点 JSON（以 / 分隔）。
     */
    fun iconDetailsJson(list: List<ThemeIconBean>): JSONObject {
        // Codes are joined with '/', so codeNames a, b, c give "a/b/c" and an empty list gives "".
        // A null codeName becomes the text "null". An empty first code adds no separator, so ""
        // then "b" gives "b".
        return try {
            var iconNameList = ""
            for (index in list.indices) {
                if (iconNameList.isEmpty()) {
                    iconNameList = list[index].codeName.toString()
                } else {
                    iconNameList = "$iconNameList/${list[index].codeName}"
                }
            }

            JSONObject().apply {
                put("resId", themeBean?.id)
                put("themeName", themeBean?.name)
                put("iconNameList", iconNameList)
            }
        } catch (e: Exception) {
            // Any exception while building returns an empty object rather than reaching the click
            // handlers.
            JSONObject()
        }
    }

    /**
     * 点击底部"安装"按钮：
     * - 先做登录与 VIP 校验
     * - 通过后调用 [pinSelectedIcons] 一次性添加所有选中图标的桌面快捷方式
     */
    private fun startInstallIcons() {
        val list = iconAdapter?.getSelectedIcons().orEmpty()
        if (list.isEmpty()) {
            toast("请先选择要安装的图标")
            return
        }
        // 在登录/VIP 校验前上报一次点击事件
        insertCodeClickEvent(
            requireContext(),
            this,
            "click_theme_set_icon",
            iconDetailsJson(list).toString(),
            "点击主题设置图标",
            "", ""
        )
        // Here only the presence of a cached user is checked; membership is checked online only
        // when needVip is true.
        val userInfo = UserInfoCache.getCache(requireContext())
        if (userInfo == null) {
            startLogin(list)
            return
        }
        if (needVip(list)) {
            UserInfoMemberShipHelper(lifecycleScope).getMemberShip(
                requireContext(),
                object : UserInfoMemberShipHelper.MemberShipCallback {
                    override fun isVip(isVip: Boolean) {
                        // isVip false sends the user to the VIP page without pinning anything.
                        if (isVip) pinSelectedIcons(list) else jumpToVipOpenActivity()
                    }
                }
            )
        } else {
            pinSelectedIcons(list)
        }
    }

    /**
     * pending is the selection captured at click time, unlike the code-login path, which reads the
     * adapter again.
     */
    private fun startLogin(pending: List<ThemeIconBean>) {
        LoginHelper(lifecycleScope).startOneKeyLogin(
            requireContext(),
            "主题应用页",
            object : LoginHelper.LoginCallback {
                override fun onSuccess(userInfo: UserInfo) {
                    if (needVip(pending) && userInfo.memberStatus != 2) {
                        jumpToVipOpenActivity()
                        return
                    }
                    pinSelectedIcons(pending)
                }

                // The code-login screen reports back through loginResultLauncher, which applies
                // the same VIP rule to the current selection.
                override fun onOneKeyLoginFailure(entryPoint: String) {
                    loginResultLauncher.launch(
                        Intent(requireContext(), CodeLoginDialogActivity::class.java)
                            .putExtra("entryPoint", entryPoint)
                    )
                }
            }
        )
    }

    /**
     * Example: a theme with userRange 1 whose selected icons have userRange 1 and 2 still needs
     * VIP, because one icon has 2.
     */
    private fun needVip(icons: List<ThemeIconBean>): Boolean {
        val bean = (activity as? ThemeApplyActivity)?.themeBean
        // 主题级 userRange 优先，否则按图标级 userRange 判断
        if (bean != null && bean.userRange == 2) return true
        return icons.any { it.userRange == 2 }
    }

    private fun jumpToVipOpenActivity() {
        // With no attached activity, nothing opens.
        val act = activity ?: return
        OpenVipTypeHelper(lifecycleScope).jumpToOpenVipActivity(
            act,
            SourceFeature.VIP_THEME.value,
            VipOpenCallback(act)
        )
    }

    /**
     * 为选中图标添加桌面快捷方式。
     *
     * 小米设备需要额外的快捷方式权限校验，未开启时弹出权限提示。
     */
    private fun pinSelectedIcons(selected: List<ThemeIconBean>) {
        val activity = activity as? ThemeApplyActivity ?: return
        // The manufacturer match ignores case. Without the permission, the activity's dialog is
        // shown and no loading or install starts.
        if (deviceManufacturer.contains("xiaomi", true)
            && !checkShortcutPremission_XiaoMi(requireContext())
        ) {
            activity.showDesktopShortcutsDialog()
            return
        }

        // 提交安装前先展示 loading
        showLoadingDialog("正在添加图标...")

        // The job runs on the view lifecycle scope, so it ends with the view; onDestroyView also
        // calls cancel.
        ThemeIconShortcutInstaller.start(
            context = requireContext(),
            scope = viewLifecycleOwner.lifecycleScope,
            selectedIcons = selected,
            onToast = { msg ->
                activity.runOnUiThread { toast(msg) }
            },
            onCompleted = { added, skipped, failed ->
                activity.runOnUiThread {
                    // 安装完成后关闭 loading
                    dismissLoadingDialog()
                    // 刷新"已添加"状态
                    refreshAddedState()
                    // Failed icons are reported and keep the success event from being sent.
                    toast(if (failed > 0) "${failed}个图标添加失败" else "添加完成")
                    if (failed > 0) return@runOnUiThread
                    // The added and skipped counts are not used; the success event carries the
                    // whole selection, including any skipped icons.
                    insertCodeClickEvent(requireContext(), this, "theme_set_icon_success", iconDetailsJson(selected).toString(), "主题设置图标成功", "", "")
                }
            }
        )
    }

    private fun showIconInstallTutorial() {
        val act = activity ?: return
        // Uses the fragment's lifecycleScope, not the view's, so isAdded is checked after the
        // request.
        lifecycleScope.launch {
            try {
                showLoadingDialog()
                // The network request runs on the IO dispatcher, and the dialog work resumes on
                // the main thread.
                val tutorialResult: BaseResult<List<SkinTeachVideo>> = withContext(Dispatchers.IO) {
                    HomePageDataSource.getVideosByCode(ICON_INSTALL_TUTORIAL_CODE)
                }
                // If the fragment was detached meanwhile, nothing is shown, but the finally block
                // still dismisses the loading dialog.
                if (!isAdded) return@launch
                val tutorialVideo = tutorialResult.result
                    ?.firstOrNull { it.code == ICON_INSTALL_TUTORIAL_CODE }
                val videoUrl = tutorialVideo?.videoUrl
                // Both the success flag and a non-empty URL are needed; otherwise the user sees
                // the same toast as on an exception.
                if (tutorialResult.success && !videoUrl.isNullOrEmpty()) {
                    ExplainTipDialog(
                        act,
                        tutorialVideo?.name?.takeIf { it.isNotEmpty() } ?: "图标安装教程",
                        videoUrl,
                    ).show()
                } else {
                    toast("教程加载中，请稍后再试")
                }
            } catch (e: Exception) {
                if (isAdded) {
                    toast("教程加载中，请稍后再试")
                }
            } finally {
                // Runs on every path, including the early return and exceptions.
                dismissLoadingDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 回到 App 后刷新"已添加"标记
        refreshAddedState()
    }

    /**
     * Public so the host can trigger it. It recomputes added ids for the activity's current icon
     * list and pushes them into the adapter, doing nothing before setup or once detached.
     */
    fun refreshAddedState() {
        val adapter = iconAdapter ?: return
        val ctx = context ?: return
        val iconList = (activity as? ThemeApplyActivity)?.themeBean?.iconList.orEmpty()
        adapter.setAddedIds(ThemeIconAddedStore.loadAddedIds(ctx, iconList))
    }

    private fun refreshSelectBar() {
        val adapter = iconAdapter ?: return
        val selectedCount = adapter.selectedCount()
        binding.tvAddedCount.text = adapter.addedCount().toString()
        binding.tvSelectedCount.text = selectedCount.toString()
        // The denominator comes from adapter.pendingCount(), not from the size of iconList.
        binding.tvTotalCount.text = "/${adapter.pendingCount()}"
        binding.tvSelectAction.text = if (adapter.isAllSelected()) "取消全选" else "全选"
    }

    override fun onDestroyView() {
        // The installer is cancelled before the binding and adapter are released.
        ThemeIconShortcutInstaller.cancel()
        super.onDestroyView()
        // Clearing the adapter makes later launcher results and refresh calls return early.
        iconAdapter = null
        _binding = null
    }

    companion object {
        /**
         * Used both as the request code and to pick the matching video from the result.
         */
        private const val ICON_INSTALL_TUTORIAL_CODE = "icon_install_tutorial"
    }
}
