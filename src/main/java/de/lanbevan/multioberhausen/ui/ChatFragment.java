package de.lanbevan.multioberhausen.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.content.ChatManager;
import de.lanbevan.multioberhausen.model.Comment;

/**
 * Chat tab. The FAB opens ChatMessageDialog for a new message, and the bottom sheet is kept
 * hidden.
 */
public class ChatFragment extends androidx.e.a.d implements MainActivity.FabBottomSheetHost {
	
	public static ChatFragment newInstance() {
		ChatFragment fragment = new ChatFragment();
		fragment.g(null);
		return fragment;
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_chat, container, false);
		
		BackendManager.getInstance().whenSignedIn(new OnCompleteListener<com.google.firebase.auth.d>() {
			@Override
			public void a(Task<com.google.firebase.auth.d> task) {
				if (task.b()) {
					// attach to the adapter
					RecyclerView v = (RecyclerView) root;
					BackendManager.getInstance().getChat().bindAdapter(v, new ChatManager.ChatItemListener() {
						@Override
						public void onItemClicked(final Comment comment, int id) {
							switch (id) {
								case R.id.chatCardDeleteFab:{
									// The key is read before the dialog opens, and the confirm
									// handler deletes by that key alone. Cancel does nothing.
									final String key = comment.getKey();
									new androidx.appcompat.app.b_2.a_2(r())
											.a(true)
											.a(R.string.chat_dialog_delete_title)
											.b(R.string.chat_dialog_delete_text)
											.a(R.string.chat_dialog_delete_confirm, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													BackendManager.getInstance().getChat().removeMessage(key, null);
												}
											})
											.b(R.string.chat_dialog_cancel, null)
											.b()
											.show();
								}
									
									break;
								case R.id.chatCardEditFab:
									new ChatMessageDialog(comment).a(t(), "message");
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
	
	/**
	 * Edits the comment passed to the constructor; without one, a new comment is created on
	 * confirm.
	 */
	public static class ChatMessageDialog extends androidx.e.a.c {
		
		private Comment message;
		/**
		 * e() and c() must use this same key for the comment to come back from saved state.
		 */
		private final String bundleKey = "Messagekeykey";
		
		public ChatMessageDialog() {
		}
		
		@SuppressLint("ValidFragment")
		public ChatMessageDialog(Comment message) {
			this();
			this.message = message;
		}
		
		@Override
		public void e(Bundle outState) {
			super.e(outState);
			
			outState.putParcelable(bundleKey, message);
		}
		
		@Override
		public Dialog c(Bundle savedInstanceState) {
			// When a saved bundle exists, the message is taken from it and replaces anything the
			// constructor set.
			if (savedInstanceState != null) {
				message = savedInstanceState.getParcelable(bundleKey);
			}
			
			androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(r());
			@SuppressLint("InflateParams")
			final View dialogView = LayoutInflater.from(p())
					.inflate(R.layout.dialog_chatmessage, null);
			
			// Fields are filled in only when editing an existing comment.
			if (message != null) {
				((EditText) dialogView.findViewById(R.id.chatDialogName)).setText(message.getAuthor());
				((EditText) dialogView.findViewById(R.id.chatDialogText)).setText(message.getText());
			}
			
			builder.b(dialogView);
			builder.a(true);
			builder.a(R.string.chat_dialog_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new comment, or an existing one without a uid, gets its uid from the same
					// auth value.
					if (message == null)
						message = new Comment(BackendManager.getInstance().getAuth().a().a());
					if (message.getUid() == null)
						message.setUid(BackendManager.getInstance().getAuth().a().a());
					message.setAuthor(((EditText) dialogView.findViewById(R.id.chatDialogName)).getText().toString());
					message.setText(((EditText) dialogView.findViewById(R.id.chatDialogText)).getText().toString());
					
					// New and edited comments are both saved through this one call.
					BackendManager.getInstance().getChat().saveMessage(message, null);
					
					a();
				}
			});
			builder.b(R.string.chat_dialog_cancel, null);
			
			return builder.b();
		}
	}
	
	@Override
	public void f() {
		super.f();
		BackendManager.getInstance().getChat().unbind();
	}
	
	@Override
	public boolean shouldShowFab() {
		return true;
	}
	
	@Override
	public void onFabShown(FloatingActionButton fab) {
		fab.setImageResource(R.drawable.ic_add_black_24dp);
		fab.b();
	}
	
	@Override
	public void onFabClicked(FloatingActionButton fab) {
		new ChatMessageDialog().a(t(), "message");
	}
	
	@Override
	public void setupBottomSheet(NestedScrollView bottomSheet, BottomSheetBehavior bottomSheetBehavior) {
		// Chat uses no bottom sheet, so it is hidden here; otherwise a sheet left open by another
		// tab would stay over the chat.
		bottomSheetBehavior.b(BottomSheetBehavior.STATE_HIDDEN);
	}
	
	
}
