/*
 * Binds an EditorFragment's views and click handlers to a layout using ButterKnife. The
 * constructor looks up each required id under the given root view and stores it in a fragment
 * field. It also attaches a listener that forwards clicks or switch changes to a no-argument
 * fragment method. Each view that gets a listener is also kept in a field of this class, so that
 * unbind can detach it after clearing the fragment's fields. Build one binding per inflated layout
 * and call unbind once, when those views are no longer used; a second call throws.
 */
package com.zalvono.moments.editor.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.moments.R;
import com.zalvono.moments.widget.CheckableImageButton;

import me.relex.photodraweeview.PhotoDraweeView;

/**
 * Holds the fragment plus one reference per view that carries a listener; the fragment's own view
 * fields are plain assignments made here.
 */
public class EditorFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is how a repeated unbind is detected.
   */
  private EditorFragment target;

  /**
   * Each of these view fields exists only so unbind can remove a listener. They cannot be replaced
   * by the fragment's fields, because unbind nulls those first, and three of them (cancel and the
   * two non-compat rotate actions) have no fragment field at all.
   */
  private View enhancementPanelView;

  private View autoEnhancementSwitchView;

  private View btnInclinationResetView;

  private View btnEnhancementView;

  private View btnRotationView;

  private View btnDoneView;

  private View btnOverflowMenuView;

  private View btnCompatRotateCounterclockwiseView;

  private View btnCompatRotateClockwiseView;

  private View btnCancelView;

  private View btnRotateClockwiseView;

  private View btnRotateCounterclockwiseView;

  /**
   * Every lookup is required: if the layout under source lacks one of these ids, ButterKnife
   * throws, and the quoted description names the field or method that needed it.
   */
  public EditorFragment_ViewBinding(final EditorFragment target, View source) {
    this.target = target;

    View view;
    // The typed lookup also casts, so a view of any other class under R.id.photo fails here with
    // the "photoView" description.
    target.photoView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'photoView'", PhotoDraweeView.class);
    view = Utils.findRequiredView(source, R.id.panel_enhancement, "field 'enhancementPanel' and method 'onEnhancementPanelClicked'");
    target.enhancementPanel = view;
    enhancementPanelView = view;
    // ButterKnife's debouncing listener drops a click that arrives before the main thread has run
    // the re-enable step posted by the previous debounced click. That flag is shared by all these
    // listeners, so two quick taps on different buttons reach the fragment only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnhancementPanelClicked();
      }
    });
    target.rotationPanel = Utils.findRequiredView(source, R.id.panel_rotation, "field 'rotationPanel'");
    target.autoEnhancementTextBtn = Utils.findRequiredViewAsType(source, R.id.text_btn_auto_enhance, "field 'autoEnhancementTextBtn'", TextView.class);
    // The view is fetched untyped and cast separately, so the same reference can be stored for
    // unbind and cast to CompoundButton for the listener.
    view = Utils.findRequiredView(source, R.id.switch_auto_enhance, "field 'autoEnhancementSwitch' and method 'onEnhancementSwitchChanged'");
    target.autoEnhancementSwitch = Utils.castView(view, R.id.switch_auto_enhance, "field 'autoEnhancementSwitch'", SwitchCompat.class);
    autoEnhancementSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Neither the switch nor its new state is passed on, so the fragment has to read
        // autoEnhancementSwitch itself.
        target.onEnhancementSwitchChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_inclination_reset, "field 'btnInclinationReset' and method 'onAutoInclinationClicked'");
    target.btnInclinationReset = Utils.castView(view, R.id.btn_inclination_reset, "field 'btnInclinationReset'", TextView.class);
    btnInclinationResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoInclinationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_function_enhancement, "field 'btnEnhancement' and method 'onEnhancementTabClicked'");
    target.btnEnhancement = Utils.castView(view, R.id.btn_function_enhancement, "field 'btnEnhancement'", CheckableImageButton.class);
    btnEnhancementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnhancementTabClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_function_rotation, "field 'btnRotation' and method 'onRotationTabClicked'");
    target.btnRotation = Utils.castView(view, R.id.btn_function_rotation, "field 'btnRotation'", CheckableImageButton.class);
    btnRotationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRotationTabClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_done, "field 'btnDone' and method 'onDoneClicked'");
    target.btnDone = Utils.castView(view, R.id.btn_done, "field 'btnDone'", TextView.class);
    btnDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_overflow_menu, "field 'btnOverflowMenu' and method 'showOverflowMenu'");
    target.btnOverflowMenu = Utils.castView(view, R.id.btn_overflow_menu, "field 'btnOverflowMenu'", ImageView.class);
    btnOverflowMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showOverflowMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_rotate_counterclockwise_compat, "field 'btnCompatRotateCounterclockwise' and method 'onRotateCounterclockwiseCompatClick'");
    target.btnCompatRotateCounterclockwise = Utils.castView(view, R.id.action_rotate_counterclockwise_compat, "field 'btnCompatRotateCounterclockwise'", ImageView.class);
    btnCompatRotateCounterclockwiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRotateCounterclockwiseCompatClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_rotate_clockwise_compat, "field 'btnCompatRotateClockwise' and method 'onRotateClockwiseClick'");
    target.btnCompatRotateClockwise = Utils.castView(view, R.id.action_rotate_clockwise_compat, "field 'btnCompatRotateClockwise'", ImageView.class);
    btnCompatRotateClockwiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRotateClockwiseClick();
      }
    });
    // Bound without a listener, so unbind only nulls the field and keeps no extra reference.
    target.snackbarParent = Utils.findRequiredView(source, R.id.coordinator, "field 'snackbarParent'");
    // The cancel button gets only a click handler; the fragment has no field for it, so
    // btnCancelView is its only reference.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClicked'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClicked();
      }
    });
    // This id and action_rotate_clockwise_compat are separate views wired to separate fragment
    // methods.
    view = Utils.findRequiredView(source, R.id.action_rotate_clockwise, "method 'rotateClockwise'");
    btnRotateClockwiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rotateClockwise();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_rotate_counterclockwise, "method 'rotateCounterclockwise'");
    btnRotateCounterclockwiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rotateCounterclockwise();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying target to a local and nulling the field first makes any later unbind take the
    // throwing branch below.
    EditorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields stops it from keeping this layout's views once the binding is
    // cleared.
    target.photoView = null;
    target.enhancementPanel = null;
    target.rotationPanel = null;
    target.autoEnhancementTextBtn = null;
    target.autoEnhancementSwitch = null;
    target.btnInclinationReset = null;
    target.btnEnhancement = null;
    target.btnRotation = null;
    target.btnDone = null;
    target.btnOverflowMenu = null;
    target.btnCompatRotateCounterclockwise = null;
    target.btnCompatRotateClockwise = null;
    target.snackbarParent = null;

    // The anonymous listeners capture the fragment, so clearing them stops each view from keeping
    // the fragment reachable.
    enhancementPanelView.setOnClickListener(null);
    enhancementPanelView = null;
    ((CompoundButton) autoEnhancementSwitchView).setOnCheckedChangeListener(null);
    autoEnhancementSwitchView = null;
    btnInclinationResetView.setOnClickListener(null);
    btnInclinationResetView = null;
    btnEnhancementView.setOnClickListener(null);
    btnEnhancementView = null;
    btnRotationView.setOnClickListener(null);
    btnRotationView = null;
    btnDoneView.setOnClickListener(null);
    btnDoneView = null;
    btnOverflowMenuView.setOnClickListener(null);
    btnOverflowMenuView = null;
    btnCompatRotateCounterclockwiseView.setOnClickListener(null);
    btnCompatRotateCounterclockwiseView = null;
    btnCompatRotateClockwiseView.setOnClickListener(null);
    btnCompatRotateClockwiseView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnRotateClockwiseView.setOnClickListener(null);
    btnRotateClockwiseView = null;
    btnRotateCounterclockwiseView.setOnClickListener(null);
    btnRotateCounterclockwiseView = null;
  }
}
