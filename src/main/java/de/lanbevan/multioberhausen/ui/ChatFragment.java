/*
 * Chat tab: after sign-in it binds ChatManager to the inflated RecyclerView and handles the delete
 * and edit buttons on each message card, while the FAB opens ChatMessageDialog for a new message.
 * The dialog edits a Comment's author and text and saves it through ChatManager, working on the
 * given comment or creating one when none is given. This tab has no bottom sheet, so it hides it,
 * and onDestroyView unbinds the chat.
 */
package de.lanbevan.multioberhausen.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.content.ChatManager;
import de.lanbevan.multioberhausen.model.Comment;

public class ChatFragment extends Fragment implements MainActivity.FabBottomSheetHost {
	
	public static ChatFragment newInstance() {
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(null);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is cast to RecyclerView below, so the layout's root must be one.
		final View root = inflater.inflate(R.layout.fragment_chat, container, false);
		
		BackendManager.getInstance().whenSignedIn(new OnCompleteListener<com.google.firebase.auth.d>() {
			@Override
			public void onComplete(Task<com.google.firebase.auth.d> task) {
				if (task.isSuccessful()) {
					// attach to the adapter
					BackendManager.getInstance().getChat().bindAdapter((RecyclerView) root, new ChatManager.ChatItemListener() {
						@Override
						public void onItemClicked(final Comment comment, int id) {
							switch (id) {
								case R.id.chatCardDeleteFab:{
									// The key is captured before the dialog opens, so confirming
									// deletes by key; cancelling does nothing.
									final String key = comment.getKey();
									new AlertDialog.Builder(getActivity())
											.setCancelable(true)
											.setTitle(R.string.chat_dialog_delete_title)
											.setMessage(R.string.chat_dialog_delete_text)
											.setPositiveButton(R.string.chat_dialog_delete_confirm, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													BackendManager.getInstance().getChat().removeMessage(key, null);
												}
											})
											.setNegativeButton(R.string.chat_dialog_cancel, null)
											.create()
											.show();
								}
									
									break;
								case R.id.chatCardEditFab:
									// Passing the clicked comment makes the dialog edit it rather
									// than create a new one.
									new ChatMessageDialog(comment).show(getFragmentManager(), "message");
									break;
								default:
									break;
							}
						}
					});
				}
			}
		});
		
		return root;
	}
	
	public static class ChatMessageDialog extends DialogFragment {
		
		/**
		 * Null means a new message; set by the one-argument constructor or read back from saved
		 * state.
		 */
		private Comment message;
		/**
		 * onSaveInstanceState() and onCreateDialog() must use this same key for the comment to come back from saved state.
		 */
		private final String bundleKey = "Messagekeykey";
		
		/**
		 * The fragment manager recreates dialogs through this no-argument constructor, which loses
		 * the comment, so onCreateDialog reads it back from saved state.
		 */
		public ChatMessageDialog() {
		}
		
		@SuppressLint("ValidFragment")
		public ChatMessageDialog(Comment message) {
			this();
			this.message = message;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Requires Comment to be Parcelable; for a new message null is stored.
			outState.putParcelable(bundleKey, message);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				message = savedInstanceState.getParcelable(bundleKey);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			@SuppressLint("InflateParams")
			final View dialogView = LayoutInflater.from(getContext())
					.inflate(R.layout.dialog_chatmessage, null);
			
			// For a new message both fields stay empty.
			if (message != null) {
				((EditText) dialogView.findViewById(R.id.chatDialogName)).setText(message.getAuthor());
				((EditText) dialogView.findViewById(R.id.chatDialogText)).setText(message.getText());
			}
			
			builder.setView(dialogView);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.chat_dialog_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new comment gets its uid from the auth object, and an existing one with no
					// uid gets it filled in, so every saved message carries a uid.
					if (message == null)
						message = new Comment(BackendManager.getInstance().getAuth().a().a());
					if (message.getUid() == null)
						message.setUid(BackendManager.getInstance().getAuth().a().a());
					message.setAuthor(((EditText) dialogView.findViewById(R.id.chatDialogName)).getText().toString());
					message.setText(((EditText) dialogView.findViewById(R.id.chatDialogText)).getText().toString());
					
					// Saves the same object the card click passed in, mutated in place for an
					// edit.
					BackendManager.getInstance().getChat().saveMessage(message, null);
					
					dismiss();
				}
			});
			builder.setNegativeButton(R.string.chat_dialog_cancel, null);
			
			return builder.create();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinds when the view is destroyed; onCreateView binds again.
		BackendManager.getInstance().getChat().unbind();
	}
	
	@Override
	public boolean shouldShowFab() {
		return true;
	}
	
	@Override
	public void onFabShown(FloatingActionButton fab) {
		fab.setImageResource(R.drawable.ic_add_black_24dp);
		fab.show();
	}
	
	@Override
	public void onFabClicked(FloatingActionButton fab) {
		// The no-argument dialog starts with a null message, so confirming creates a new comment.
		new ChatMessageDialog().show(getFragmentManager(), "message");
	}
	
	@Override
	public void setupBottomSheet(NestedScrollView bottomSheet, BottomSheetBehavior bottomSheetBehavior) {
		// MainActivity calls this each time the tab is selected, so the sheet is hidden whenever
		// chat comes on screen.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
	}
	
	
}
