package com.quamefen.quamefen.Presentation.ui.notifications;

import androidx.lifecycle.ViewModel;

/**
 * Held by NotificationsFragment; the fragment loads its notifications itself.
 */
public class NotificationsViewModel extends ViewModel {
}
