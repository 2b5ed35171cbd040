# Stand-in for the check that a vCenter manages every host of rccmd.cfg's shutdownHosts
# (vSphere servers are not part of this project): verify_hosts.pl --config CREDS
use strict;
require './vsphere.pl';
my %creds = read_keys(option('config'));
my %cfg = read_keys('rccmd.cfg');
my $vcenter = find_server($creds{VI_SERVER});
if (!$vcenter) {
	print "Cannot connect to vCenter $creds{VI_SERVER}: no such server\n";
	exit 2;
}
my %managed = map { $_ => 1 } @{$vcenter->{hosts}};
my @missing = grep { !$managed{$_} } map { (split /\|/)[0] } split(' ', $cfg{shutdownHosts} // '');
if (@missing) {
	print "Hosts not managed by vCenter $creds{VI_SERVER}: @missing\n";
	exit 1;
}
print "All configured hosts are managed by vCenter $creds{VI_SERVER}\n";
