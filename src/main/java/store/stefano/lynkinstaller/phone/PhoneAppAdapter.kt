package store.stefano.lynkinstaller.phone

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.databinding.ItemPhoneAppBinding

class PhoneAppAdapter(
    private val api: PhoneCatalogApi,
    private val onAction: (PhoneApp) -> Unit
) : ListAdapter<PhoneAppUiState, PhoneAppAdapter.Holder>(DIFF) {

    private val iconScope = MainScope()

    class Holder(val binding: ItemPhoneAppBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemPhoneAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val state = getItem(position)
        val row = holder.binding
        row.appTitle.text = state.app.title
        row.appCategory.text = state.categoryLabel
        row.appStatus.text = state.statusText
        row.appAction.text = state.actionText
        row.appAction.isEnabled = state.actionEnabled
        row.appAction.setOnClickListener { onAction(state.app) }
        row.root.tag = state.app.id
        row.appIcon.setImageDrawable(null)
        iconScope.launch {
            val icon = withContext(Dispatchers.IO) { api.loadIcon(state.app) }
            // The row may have been rebound to another app meanwhile.
            if (row.root.tag == state.app.id) row.appIcon.setImageDrawable(icon)
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<PhoneAppUiState>() {
            override fun areItemsTheSame(a: PhoneAppUiState, b: PhoneAppUiState) = a.app.id == b.app.id
            override fun areContentsTheSame(a: PhoneAppUiState, b: PhoneAppUiState) = a == b
        }
    }
}
