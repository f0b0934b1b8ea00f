/*
 * Superset form of the set dialog: it inflates the two-exercise layout and builds one holder per
 * exercise, each with its own title, unit labels, value fields and second-dimension row.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;

public class ActiveTrainingExecutionSuperEditDialog
    extends ActiveTrainingExecutionBaseEditDialog
{
    @Override
    public View inflateView(LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.dialog_act_train_execution_edit_super, null, false);
    }

    @Override
    public ValuesViewHolder[] getViewHolders(View dlgView)
    {
        // Заполнение данных - первое упражнение
        TextView txtTitle1 = (TextView) dlgView.findViewById(R.id.txtName1);
        TextView txtDim1 = (TextView) dlgView.findViewById(R.id.txtDim1_1);
        TextView txtDim2 = (TextView) dlgView.findViewById(R.id.txtDim2_1);
        EditText edValue1 = (EditText) dlgView.findViewById(R.id.edValue1_1);
        EditText edValue2 = (EditText) dlgView.findViewById(R.id.edValue2_1);
        View dim2BackGround1 = dlgView.findViewById(R.id.rowDim2_1);

        // Заполнение данных - второе упражнение
        TextView txtTitle2 = (TextView) dlgView.findViewById(R.id.txtName2);
        TextView txtDim3 = (TextView) dlgView.findViewById(R.id.txtDim1_2);
        TextView txtDim4 = (TextView) dlgView.findViewById(R.id.txtDim2_2);
        EditText edValue3 = (EditText) dlgView.findViewById(R.id.edValue1_2);
        EditText edValue4 = (EditText) dlgView.findViewById(R.id.edValue2_2);
        View dim2BackGround2 = dlgView.findViewById(R.id.rowDim2_2);

        // The holder order sets the index: the first holder is bound to requisites, dimensions and
        // base id 0, the second to index 1, whose row is the one that gets the rest time in
        // onWriteExecution.
        return new ValuesViewHolder[]{
                new ValuesViewHolder(txtTitle1, txtDim1,txtDim2,edValue1,edValue2,dim2BackGround1),
                new ValuesViewHolder(txtTitle2, txtDim3,txtDim4,edValue3,edValue4,dim2BackGround2)};
    }
}
