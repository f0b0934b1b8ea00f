/*
 * Single-exercise form of the set dialog: it inflates the one-exercise layout and wraps its fields
 * in one holder without a title view, so bindTitle does nothing and full unit names are shown.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;

public class ActiveTrainingExecutionEditDialog
    extends ActiveTrainingExecutionBaseEditDialog
{
    @Override
    public View inflateView(LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.dialog_act_train_execution_edit, null, false);
    }

    @Override
    public ValuesViewHolder[] getViewHolders(View dlgView)
    {
        // Заполнение данных
        TextView txtDim1 = (TextView) dlgView.findViewById(R.id.txtDim1);
        TextView txtDim2 = (TextView) dlgView.findViewById(R.id.txtDim2);
        EditText edValue1 = (EditText) dlgView.findViewById(R.id.edValue1);
        EditText edValue2 = (EditText) dlgView.findViewById(R.id.edValue2);
        View dim2BackGround = dlgView.findViewById(R.id.rowDim2);

        // Exactly one holder, matching the length-1 arrays that buildDialog requires for this
        // class.
        return new ValuesViewHolder[]{new ValuesViewHolder(null, txtDim1,txtDim2,edValue1,edValue2,dim2BackGround)};
    }
}
