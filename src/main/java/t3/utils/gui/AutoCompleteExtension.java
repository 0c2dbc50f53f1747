package t3.utils.gui;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;

/**
 * Type-ahead for an editable Combo: typing pops up the proposals that start with the text typed,
 * and accepting one selects the matching item as if it was picked from the list.
 */
public class AutoCompleteExtension {

    public AutoCompleteExtension(final Combo combo, ComboAdapter comboAdapter, String[] proposals) {
        SimpleContentProposalProvider provider = new SimpleContentProposalProvider(proposals);
        // Shows only the proposals that start with the typed text.
        provider.setFiltering(true);
        // No key stroke and no activation characters: any typed letter or digit pops up the list.
        ContentProposalAdapter adapter = new ContentProposalAdapter(combo, comboAdapter, provider, null, null);
        // An accepted proposal replaces the whole text of the combo.
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        adapter.addContentProposalListener(new IContentProposalListener() {
            @Override
            public void proposalAccepted(IContentProposal proposal) {
                // -1 when the proposal is not an item of the combo; then nothing is selected.
                int index = combo.indexOf(proposal.getContent());
                if (index >= 0) {
                    combo.select(index);
                    // select() sends no Selection event, so the listeners are told here.
                    combo.notifyListeners(SWT.Selection, null);
                }
            }
        });
    }
}
