# Stand-in for the check of ESXi or vCenter credentials (vSphere servers are not part of this project):
# checkESXipwd.pl --config CREDS --hosttype ESXi|vCenter logs in to the server of vsphere_servers.txt.
use strict;
require './vsphere.pl';
my %creds = read_keys(option('config'));
my $type = option('hosttype');
my $server = find_server($creds{VI_SERVER});
if (!$server || $server->{type} ne $type) {
	print "Cannot connect to $type $creds{VI_SERVER}: no such server\n";
	exit 2;
}
if ($server->{user} ne $creds{VI_USERNAME} || $server->{password} ne $creds{VI_PASSWORD}) {
	print "Cannot log in to $type $creds{VI_SERVER}: incorrect user name or password\n";
	exit 1;
}
print "Logged in to $type $creds{VI_SERVER} (version $server->{version})\n";
