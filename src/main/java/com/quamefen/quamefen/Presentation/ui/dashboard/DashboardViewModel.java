package com.quamefen.quamefen.Presentation.ui.dashboard;

import androidx.lifecycle.ViewModel;

/**
 * View model of the services screen. DashboardFragment keeps its state itself, so it holds none.
 */
public class DashboardViewModel extends ViewModel {
}
