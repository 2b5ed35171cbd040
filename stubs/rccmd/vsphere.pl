# Stand-in for the vSphere SDK the vSphere scripts use: reads their options, a creds or config file
# (key = value lines) and the stand-in servers of vsphere_servers.txt. The scripts run in RCCMD_PATH.
use strict;

sub option {
	my ($name) = @_;
	for my $i (0 .. $#ARGV - 1) { return $ARGV[$i + 1] if $ARGV[$i] eq "--$name"; }
	return '';
}

sub read_keys {
	my ($file) = @_;
	my %keys;
	open(my $fh, '<', $file) or die "cannot read $file\n";
	while (<$fh>) { $keys{$1} = $2 if /^\s*([^#;\s]\S*)\s*=\s*(.*?)\s*$/; }
	close $fh;
	return %keys;
}

sub find_server {
	my ($name) = @_;
	open(my $fh, '<', 'vsphere_servers.txt') or die "cannot read vsphere_servers.txt\n";
	while (<$fh>) {
		next if /^\s*(#|$)/;
		my ($type, $server, $user, $password, $version, @hosts) = split;
		return { type => $type, user => $user, password => $password, version => $version, hosts => \@hosts } if $server eq $name;
	}
	return undef;
}
1;
