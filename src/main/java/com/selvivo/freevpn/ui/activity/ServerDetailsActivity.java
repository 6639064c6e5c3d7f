/*
 * Shows one Server in detail and lets the user import it. onCreate reads the Server from the
 * intent extras, fills the detail views through setDetailText and wires the import button to
 * importServer. importServer writes the config under the same preference key that the list screen
 * reads, then opens the VPN activity. Permission results are forwarded to EasyPermissions, which
 * calls back into onPermissionsGranted or onPermissionsDenied.
 */
package com.selvivo.freevpn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.model.Server;
import com.selvivo.freevpn.util.FormatUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Shows every field of the Server passed in the intent under "server_details". The import button
 * stores that server's config and opens the VPN screen.
 */
public class ServerDetailsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private CoordinatorLayout rootView;
    private Server server;

    /**
     * Null or empty text shows as "-", so a missing operator message still fills its field.
     */
    private void setDetailText(int viewId, String text) {
        if(TextUtils.isEmpty(text)) {
            text = "-";
        }

        ((TextView) this.findViewById(viewId)).setText(text);
    }

    /**
     * EasyPermissions runs this method again once every permission requested under code 123 is
     * granted.
     */
    @AfterPermissionGranted(123)
    private void importServer() {
        // Stored and opened as a tap on the server list does; the preferences need no permission.
        String config = FormatUtils.getServerConfig(this, server);
        // This is the preference file and key the list screen reads at creation, so a non-empty
        // config here also opens the VPN activity the next time that screen is created.
        this.getSharedPreferences("MyPrefsVPN", MODE_PRIVATE).edit().putString("ServerConfig", config).apply();
        if(config.length() > 0) {
            this.startActivity(new Intent(this, com.selvivo.freevpn.activities.MainActivity.class));
        }
    }

    private void showServerDetails() {
        this.setDetailText(R.id.tv_country_name, this.server.countryName);
        this.setDetailText(R.id.tv_host_name, this.server.hostName);
        this.setDetailText(R.id.tv_ip_address, this.server.ipAddress);
        // The port is 0 when the parser found no usable remote line.
        this.setDetailText(R.id.tv_port, String.valueOf(this.server.port));
        this.setDetailText(R.id.tv_protocol, this.server.protocol.toUpperCase());
        this.setDetailText(R.id.tv_speed, FormatUtils.formatSpeed(this.server.speed, true));
        this.setDetailText(R.id.tv_ping, String.format(this.getString(R.string.format_ping), this.server.ping));
        this.setDetailText(R.id.tv_vpn_sessions, String.valueOf(this.server.vpnSessions));
        this.setDetailText(R.id.tv_uptime, String.valueOf(this.server.uptime));
        this.setDetailText(R.id.tv_total_users, String.valueOf(this.server.totalUsers));
        // Speed above uses base 1000 with a bps unit, while traffic uses base 1024 with a B unit:
        // a traffic of "2048" shows as 2.00 KB.
        this.setDetailText(R.id.tv_total_traffic, FormatUtils.formatSpeed(Long.parseLong(this.server.totalTraffic), false));
        this.setDetailText(R.id.tv_logging_policy, this.server.loggingPolicy);
        this.setDetailText(R.id.tv_operator_name, this.server.operatorName);
        this.setDetailText(R.id.tv_operator_message, this.server.operatorMessage);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // A permanent denial can only be undone in app settings, so that dialog is offered.
        // Otherwise a short Snackbar reports the denial.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Snackbar.make(this.rootView, R.string.permission_denied_message, Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_server_details);
        // Without an intent there is no Server to show, so a toast appears and the screen closes.
        if(this.getIntent() == null) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.invalid_server), Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            // Kept for the Snackbar in onPermissionsDenied.
            this.rootView = this.findViewById(R.id.root_view);
            Toolbar toolbar = this.findViewById(R.id.toolbar);
            this.setSupportActionBar(toolbar);
            if(this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            Button button = this.findViewById(R.id.btn_import);
            // The listener is set before server is read, but a click can only be handled on the
            // main thread after onCreate returns, when server is already set.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    importServer();
                }
            });
            // The extra must be a Server stored under "server_details"; showServerDetails reads
            // its fields right away.
            this.server = (Server) this.getIntent().getExtras().getSerializable("server_details");
            this.showServerDetails();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_server_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions dispatch the result to this class's callbacks and to the
        // method annotated with its request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
