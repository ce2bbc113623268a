/*
 * Runs the back camera through CameraX, showing a preview and passing every analysis frame to
 * ScaningViewModel for barcode detection. It also offers start, stop and torch control through
 * IScanControl. onCreate hands the argument config to the view model. On view creation the
 * fragment asks for camera permission, and a grant is reported to the view model. The view model's
 * camera provider LiveData drives binding of the preview and analysis use cases. Detected barcodes
 * arrive through a second LiveData and are converted by toResult. They go to the IScanCallback
 * found on the parent fragment or, failing that, the host activity.
 */
package me.majiajie.barcode.scanning

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.IdRes
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.majiajie.barcode.scanning.bean.ScanConfig
import me.majiajie.barcode.scanning.bean.toResult
import me.majiajie.barcode.scanning.helper.ScaningViewModel

class ScaningFragment : Fragment(), IScanControl {

    companion object {

        private const val ARG_CONFIG = "ARG_CONFIG"

        /**
         * 根据[config]创建一个新的[ScaningFragment]
         */
        fun newInstance(config: ScanConfig) = ScaningFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_CONFIG, config)
            }
        }

        /**
         * 添加到[FragmentActivity]中
         * @param containerViewId 放置[containerViewId]的容器id
         * @param fragmentManager [FragmentActivity.getSupportFragmentManager]
         * @param config 扫码配置
         * @param tag 默认"ScaningFragment"，
         * 如果不同时在另外一个Activity或者Fragment中使用则不需要指定
         */
        @Suppress("unused")
        fun attachToActivity(
                @IdRes
                containerViewId: Int,
                fragmentManager: FragmentManager,
                config: ScanConfig,
                tag: String = "ScaningFragment"): IScanControl {

            // Reusing a fragment already under the tag keeps one scanner per container after
            // recreation. In that case the config passed here is ignored, and the one in the
            // fragment's arguments is used.
            var fragment: Fragment? = fragmentManager.findFragmentByTag(tag)

            if(fragment == null){

                fragment = newInstance(config)

                fragmentManager.beginTransaction()
                        .add(containerViewId,fragment,tag)
                        .commitAllowingStateLoss()
            }

            // The cast assumes the tag belongs to a ScaningFragment. Any other fragment type under
            // the same tag throws ClassCastException.
            return fragment as IScanControl
        }
    }

    private lateinit var mPreview: PreviewView

    private val mViewModel: ScaningViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
    }

    private val mConfig: ScanConfig by lazy {
        // If there are no arguments, as when the fragment is built without newInstance, a default
        // ScanConfig is used.
        arguments?.getParcelable(ARG_CONFIG) ?: ScanConfig()
    }

    /**
     * The parent fragment takes precedence over the activity. If neither implements IScanCallback,
     * results are dropped.
     */
    private val mCallback: IScanCallback? by lazy {
        (parentFragment as? IScanCallback)
                ?: (activity as? IScanCallback)
    }

    /**
     * This is registered as a field initializer because Activity Result launchers must be
     * registered before the fragment is created.
     */
    private val mRequestPermissionLauncher: ActivityResultLauncher<String> =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { grant ->
                if (grant) {
                    mViewModel.onGrantCameraPermission()
                } else {
                    // On denial only a toast is shown, and the view model is not told.
                    Toast.makeText(requireContext(), "需要相机权限", Toast.LENGTH_SHORT).show()
                }
            }

    /**
     * 相机选择器
     */
    private val mCameraSelector: CameraSelector by lazy {
        CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
    }

    /**
     * 相机控制
     */
    private var mCamera: Camera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewModel.setScanConfig(mConfig)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.barcode_scaning_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPreview = view.findViewById(R.id.preview)

        mRequestPermissionLauncher.launch(Manifest.permission.CAMERA)

        mViewModel.getProcessCameraProvider().observe(viewLifecycleOwner, Observer {
            bindAllCameraUseCases(it)
        })

        mViewModel.getBarcodes().observe(viewLifecycleOwner, Observer {
            // Null values are skipped, so the callback only ever receives a list.
            if (it != null) {
                mCallback?.scanResult(it.toResult())
            }
        })
    }

    override fun enableTorch(enable: Boolean) {
        // Before the first binding mCamera is null, so this call does nothing.
        mCamera?.cameraControl?.enableTorch(enable)
    }

    override fun startScan() {
        mViewModel.setScaning(true)
    }

    override fun stopScan() {
        mViewModel.setScaning(false)
    }

    /**
     * 绑定[UseCase]到[CameraX]
     */
    private fun bindAllCameraUseCases(cameraProvider: ProcessCameraProvider) {
        // Unbinding first clears use cases from any earlier binding. This way, repeated provider
        // emissions or a recreated view do not stack bindings.
        cameraProvider.unbindAll()

        val useCases = arrayOf(
                createPreviewUseCase(),
                createAnalysisUseCase()
        )

        // Binding to the view lifecycle stops the camera when the view is destroyed. The returned
        // Camera is kept for torch control.
        mCamera = cameraProvider.bindToLifecycle(viewLifecycleOwner, mCameraSelector, *useCases)
    }

    /**
     * 创建预览使用案例
     */
    private fun createPreviewUseCase(): UseCase =
            Preview.Builder().build().apply {
                // This depends on mPreview, which is assigned in onViewCreated before the
                // observers are registered.
                setSurfaceProvider(mPreview.surfaceProvider)
            }


    /**
     * 创建分析使用案例
     */
    private fun createAnalysisUseCase(): UseCase =
            ImageAnalysis.Builder()
                    .setTargetResolution(mConfig.resolution)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply {
                        // Frames are analysed on the main thread. With keep-only-latest
                        // backpressure, frames that arrive while one is being processed are
                        // replaced rather than queued.
                        setAnalyzer(
                                ContextCompat.getMainExecutor(requireContext()),
                                { mViewModel.detectInImage(it) }
                        )
                    }
}
