/*
 * Feeds a RecyclerView from the adapter's own copy of a Server list. The constructor fills that
 * copy once, and updateServers replaces it later. When the adapter is empty, updateServers inserts
 * every row; otherwise it runs a DiffUtil diff against the old rows. onCreateViewHolder inflates a
 * row and gives each holder the click listener passed to the constructor. onBindViewHolder has the
 * holder fill the row's text views and send a tap on the row back to that listener with the bound
 * Server.
 */
package com.selvivo.freevpn.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.model.Server;
import com.selvivo.freevpn.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {
    /**
     * Callers' lists are copied in with addAll rather than kept, so the diff in updateServers can
     * still read the old rows while the new list is being compared.
     */
    private List<Server> servers = new ArrayList<>();
    private ServerListAdapter.OnServerClickListener listener;

    /**
     * Copying instead of keeping the reference means the caller may reorder or replace its own
     * list without the adapter seeing it until updateServers is called.
     */
    public ServerListAdapter(List<Server> initialServers, ServerListAdapter.OnServerClickListener clickListener) {
        this.servers.clear();
        this.servers.addAll(initialServers);
        this.listener = clickListener;
    }

    @Override
    public int getItemCount() {
        return this.servers == null ? 0 : this.servers.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows move.
        return position;
    }

    @Override
    public void onBindViewHolder(ServerListAdapter.ServerViewHolder holder, int position) {
        holder.bind(this.servers.get(position));
    }

    /**
     * An empty list is ignored and the current rows stay. An empty adapter takes the new list
     * without a diff; otherwise rows are matched against the old list.
     */
    public void updateServers(final List<Server> newServers) {
        if(!newServers.isEmpty()) {
            if(this.servers.isEmpty()) {
                this.servers.clear();
                this.servers.addAll(newServers);
                this.notifyItemRangeInserted(0, newServers.size());
            } else {
                // The diff is computed against the old list before it is replaced
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getNewListSize() {
                        return newServers.size();
                    }

                    @Override
                    public boolean areContentsTheSame(int oldPosition, int newPosition) {
                        Server oldServer = ServerListAdapter.this.servers.get(oldPosition);
                        Server newServer = newServers.get(newPosition);
                        // Contents count as equal when host, IP and country match; ping, speed and
                        // protocol are not compared, so a change in those alone does not rebind
                        // the row.
                        return oldServer.hostName.equals(newServer.hostName) && oldServer.ipAddress.equals(newServer.ipAddress) && oldServer.countryName.equals(newServer.countryName);
                    }

                    @Override
                    public int getOldListSize() {
                        return ServerListAdapter.this.servers.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldPosition, int newPosition) {
                        Server oldServer = ServerListAdapter.this.servers.get(oldPosition);
                        Server newServer = newServers.get(newPosition);
                        // Rows are identified by host name, so a host that moved from index 0 to
                        // index 3 is reported as a move rather than a removal and an insertion.
                        return oldServer.hostName.equals(newServer.hostName);
                    }
                });
                // The list is swapped only after calculateDiff has finished, and the updates are
                // dispatched after the swap, so the rebinding that follows reads the new Server
                // objects.
                this.servers.clear();
                this.servers.addAll(newServers);
                diffResult.dispatchUpdatesTo(this);
            }

        }
    }

    @Override
    public ServerListAdapter.ServerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.server_list_item, viewGroup, false);
        return new ServerListAdapter.ServerViewHolder(view, this.listener);
    }

    public interface OnServerClickListener {
        void onServerClick(Server server);
    }

    /**
     * Holds the row's text views, looked up once per inflated view, so bind only has to set text.
     */
    static class ServerViewHolder extends RecyclerView.ViewHolder {
        final TextView countryText;
        final ServerListAdapter.OnServerClickListener listener;
        final TextView pingText;
        final TextView ipText;
        final TextView protocolText;
        final TextView speedText;

        public ServerViewHolder(View view, ServerListAdapter.OnServerClickListener clickListener) {
            super(view);
            this.countryText = view.findViewById(R.id.tv_country_name);
            this.protocolText = view.findViewById(R.id.tv_protocol);
            this.ipText = view.findViewById(R.id.tv_ip_address);
            this.speedText = view.findViewById(R.id.tv_speed);
            this.pingText = view.findViewById(R.id.tv_ping);
            this.listener = clickListener;
        }

        public void bind(final Server server) {
            Context context = this.itemView.getContext();
            this.countryText.setText(server.countryName);
            this.protocolText.setText(server.protocol.toUpperCase());
            this.ipText.setText(context.getString(R.string.format_ip_address, server.ipAddress, server.port));
            this.speedText.setText(context.getString(R.string.format_speed, FormatUtils.formatSpeed(server.speed, true)));
            this.pingText.setText(context.getString(R.string.format_ping, server.ping));
            // The listener is set again on every bind so that it captures the server now shown; a
            // recycled row would otherwise report the server it showed before.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ServerViewHolder.this.listener.onServerClick(server);
                }
            });
        }
    }
}
