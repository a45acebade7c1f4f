package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the result of a successful Play services task.
 */
public interface TaskSuccessListener<T> extends OnSuccessListener<T> {
}
