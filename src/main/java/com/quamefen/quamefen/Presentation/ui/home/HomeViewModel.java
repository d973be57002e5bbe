package com.quamefen.quamefen.Presentation.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * View model of the news screen. HomeFragment keeps its state itself, so it holds none.
 */
public class HomeViewModel extends ViewModel {
}
